// Stand-in for the script runtime, which no registry serves: the base of a module that the runtime
// creates for a page, gives that page's instance and passes the page Activity's results to.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

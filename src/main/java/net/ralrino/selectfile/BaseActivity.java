/*
 * Requests runtime permissions and reduces the per-permission results to one outcome. Below
 * Android M it reports success at once; otherwise it asks through ActivityCompat and calls
 * onPermsGranted only when every result is granted, else onPermsDenied. Subclasses override these
 * two empty hooks.
 */
package net.ralrino.selectfile;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public abstract class BaseActivity extends Activity {

    protected void requestPerms(int code, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.onPermsGranted(code);
            return;
        }
        ActivityCompat.requestPermissions(this, permissions, code);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array skips this loop and is reported as granted.
        for (int res: grantResults) {
            if (res != PackageManager.PERMISSION_GRANTED) {
                this.onPermsDenied(requestCode);
                return;
            }
        }
        this.onPermsGranted(requestCode);
    }

    protected void onPermsGranted(int requestCode) {
    }

    protected void onPermsDenied(int requestCode) {
    }
}

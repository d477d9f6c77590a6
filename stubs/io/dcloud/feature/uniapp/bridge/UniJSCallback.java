// Stand-in for the script runtime, which no registry serves: the script function a module answers.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}

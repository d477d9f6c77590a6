/*
 * Bridges a uni-app JavaScript call to the picker. chooseFile stores the callback and starts
 * SelectFileActivity for a result, passing the options JSON as a string extra. onActivityResult
 * turns the returned paths into a "files" array of objects with url, name, size, date and suffix,
 * then invokes the stored callback. Only the latest callback is kept, so overlapping calls are
 * answered through the most recent one.
 */
package net.ralrino.selectfile;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.ArrayList;

public class SelectFileModule extends UniModule {
    /**
     * Also used by SelectFileActivity as its result code.
     */
    public static int REQUEST_CODE = 1541;
    private UniJSCallback jsCallback;

    /**
     * 选择文件
     *
     * @param options    选择文件的条件
     * @param jsCallback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void chooseFile(JSONObject options, UniJSCallback jsCallback) {
        this.jsCallback = jsCallback;
        // When the context is not an Activity, nothing starts and the callback is never invoked.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            Intent intent = new Intent(activity, SelectFileActivity.class);
            if (options != null) {
                intent.putExtra("options", options.toString());
            }
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Leaving the picker without OK returns no "respond" extra, so the result goes to the
        // parent and the JavaScript callback is not invoked.
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("respond")) {
            ArrayList<String> filePathList = data.getStringArrayListExtra("respond");
            JSONObject map = new JSONObject();
            JSONArray arrays = new JSONArray();
            if (filePathList != null && !filePathList.isEmpty()) {
                for (String item : filePathList) {
                    File file = new File(item);
                    String name = file.getName();
                    // The suffix keeps the dot and only the last part: "report.final.pdf" gives
                    // ".pdf", and a name without a dot gives "".
                    String extension = name.contains(".") ? name.substring(name.lastIndexOf(".")) : "";
                    JSONObject info = new JSONObject();
                    info.put("url", "file://" + file.getAbsolutePath());
                    info.put("name", name);
                    // Size is File.length() in bytes and date is File.lastModified() in
                    // milliseconds since the epoch.
                    info.put("size", file.length());
                    info.put("date", file.lastModified());
                    info.put("suffix", extension);
                    arrays.add(info);
                }
            }
            map.put("files", arrays);
            Log.w("SelectFileModule", map.toString());
            if (jsCallback != null) {
                jsCallback.invoke(map);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}

/*
 * Plays the script runtime and a person around both modules under Robolectric. It writes three
 * zero-filled files under external storage, opens the chooser with SelectFileModule.chooseFile,
 * builds SelectFileActivity from the intent the page started, grants the read permission, taps
 * rows and a tab, presses OK and hands the activity result back to the module. It then asks
 * FileSliceModule.start to slice the report and waits on a latch for its answer. The order is
 * fixed: the chooser's intent exists only after chooseFile, and onActivityResult needs the result
 * that the OK click sets.
 */
import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.common.UniSDKInstance;
import net.ralrino.selectfile.R;
import net.ralrino.selectfile.SelectFileActivity;
import net.ralrino.selectfile.SelectFileModule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import uni.dcloud.io.kj_fileslice.FileSliceModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the script runtime's part, under Robolectric: calls chooseFile, taps through the chooser,
 * hands its result back to the module, then slices a file with FileSliceModule.start.
 */
@RunWith(RobolectricTestRunner.class)
public class ModulesExample {

    @Test
    public void run() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // The report sits in a docs subdirectory so there is a directory to open. By the rule
        // FileSliceModuleTest checks, 5000 bytes at 2048 per slice give pieces of 2048, 2048 and
        // 904.
        write(new File(root, "notes.txt"), 300);
        write(new File(root, "photo.png"), 100);
        write(new File(root, "docs/report.txt"), 5000);

        // The runtime gives the module its page Activity and a script callback.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // mUniSDKInstance is the page link the runtime would fill in, so it is set before
        // chooseFile starts anything from that page.
        SelectFileModule chooser = new SelectFileModule();
        chooser.mUniSDKInstance = new UniSDKInstance(page);
        // Allows at most two picks, filters by the .txt extension, and titles the root tab with
        // the given text instead of the default name.
        chooser.chooseFile(JSON.parseObject("{\"count\":2,\"extension\":[\".txt\"],\"rootDirName\":\"存储\"}"),
                data -> System.out.println("chooseFile callback: " + data));

        // Robolectric records the startActivityForResult call on the page instead of launching it;
        // its intent and request code are reused below.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        SelectFileActivity activity = Robolectric.buildActivity(SelectFileActivity.class, started.intent).setup().get();
        System.out.println("the system grants " + Manifest.permission.READ_EXTERNAL_STORAGE);
        // No dialog appears under Robolectric, so the grant is delivered by hand; SelectFileTest
        // shows that a denial finishes the activity with no list adapter.
        activity.onRequestPermissionsResult(12, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        RecyclerView rows = activity.findViewById(R.id.rv_content);
        // Opens docs and picks report.txt, returns to the root through the tab titled by
        // rootDirName, then picks notes.txt: two picks, within the count of 2.
        tap(rows, "docs");
        tap(rows, "report.txt");
        tap(activity.findViewById(R.id.rv_dirs), "存储");
        tap(rows, "notes.txt");
        System.out.println("tapping OK");
        activity.findViewById(R.id.tv_ok).performClick();

        // The runtime passes the page's activity results on to its modules.
        ShadowActivity result = shadowOf(activity);
        // The request code recorded at launch is passed back so the module can match the result to
        // its own request.
        chooser.onActivityResult(started.requestCode, result.getResultCode(), result.getResultIntent());

        HashMap<String, Object> params = new HashMap<>();
        params.put("pathFileName", new File(root, "docs/report.txt").getPath());
        params.put("savePath", new File(root, "slices").getPath());
        params.put("sliceSuffixName", "part");
        params.put("sliceSize", 2048);
        // The module answers through its callback, which the latch lets the test thread wait for.
        CountDownLatch done = new CountDownLatch(1);
        new FileSliceModule().start(params, data -> {
            System.out.println("start callback: " + data);
            done.countDown();
        });
        // The await is bounded to ten seconds, and its return value is not checked.
        done.await(10, TimeUnit.SECONDS);
    }

    /**
     * Creates the parent directories first, then writes size zero bytes, replacing any file
     * already at that path.
     */
    private static void write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    /** Taps the row of a list whose name is the given text, as a person would. */
    private static void tap(RecyclerView list, String name) {
        // Idles the main looper so pending layout and earlier clicks have landed before the rows
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Tab rows are the TextView itself, while file rows hold their name in tv_name. Only
            // attached children are searched, so a row scrolled off screen is not found.
            TextView label = row instanceof TextView ? (TextView) row : row.findViewById(R.id.tv_name);
            if (name.contentEquals(label.getText())) {
                System.out.println("tapping " + name);
                row.performClick();
                return;
            }
        }
        throw new IllegalStateException("no row " + name);
    }
}

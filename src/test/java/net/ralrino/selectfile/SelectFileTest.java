/*
 * Robolectric tests of the file chooser. Each test starts it through open, which creates a fresh
 * page Activity and SelectFileModule, calls chooseFile with JSON options, builds the activity from
 * the intent the page started, and answers the permission request. makeFiles lays out a fixed tree
 * under external storage before each test. Helpers find rows by their label text, tap them, press
 * back, and read info lines, check marks and tints. Answers from the module's callback collect in
 * answers, and returnResult passes the activity's result back as the runtime would.
 */
package net.ralrino.selectfile;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniSDKInstance;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the chooser as the runtime and a person do: chooseFile, the permission answer, taps on the
 * rows, tabs and header views, and the activity result handed back to the module. The tall screen
 * keeps every row on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SelectFileTest {
    /**
     * Holds one entry per callback answer, in order; cancel expects it to stay empty.
     */
    private final List<Object> answers = new ArrayList<>();
    private File root;
    private SelectFileModule module;
    /**
     * The request recorded on the page; its code links the chooser's result to the module's
     * onActivityResult.
     */
    private ShadowActivity.IntentForResult started;
    private SelectFileActivity activity;

    @Before
    public void makeFiles() throws IOException {
        // The tree has nested directories, a dot file, files of 10, 2048 and 3 bytes, one with no
        // extension, and an empty directory. Names mix upper and lower case to expose the sort
        // order.
        root = Environment.getExternalStorageDirectory();
        write("B_dir/sub/deep.txt", 1);
        write("a_dir/y.pdf", 1);
        write(".hidden", 1);
        write("Z.txt", 10);
        write("c.pdf", 2048);
        write("noext", 3);
        new File(root, "empty").mkdirs();
    }

    @Test
    public void choose() {
        open("{}", PackageManager.PERMISSION_GRANTED);
        tap(R.id.rv_content, "c.pdf");
        tap(R.id.rv_content, "noext");
        activity.findViewById(R.id.tv_ok).performClick();
        returnResult();

        JSONArray files = ((JSONObject) answers.get(0)).getJSONArray("files");
        assertEquals(2, files.size());
        String[][] expected = {{"c.pdf", ".pdf"}, {"noext", ""}};
        for (int i = 0; i < 2; i++) {
            File file = new File(root, expected[i][0]);
            JSONObject info = files.getJSONObject(i);
            assertEquals("file://" + file.getAbsolutePath(), info.getString("url"));
            assertEquals(expected[i][0], info.getString("name"));
            assertEquals(file.length(), info.getLongValue("size"));
            assertEquals(file.lastModified(), info.getLongValue("date"));
            assertEquals(expected[i][1], info.getString("suffix"));
        }
    }

    @Test
    public void browse() {
        open(null, PackageManager.PERMISSION_GRANTED);
        // The dot file and the empty directory are absent. Directories come before files, and
        // names sort ignoring case: a_dir, B_dir, then c.pdf, noext, Z.txt.
        assertEquals(Arrays.asList("a_dir", "B_dir", "c.pdf", "noext", "Z.txt"), names(R.id.rv_content));
        File pdf = new File(root, "c.pdf");
        // The info line is the date as yyyy/MM/dd HH:mm, two spaces, then the size from Formatter,
        // e.g. the 2048-byte c.pdf.
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(pdf.lastModified());
        assertEquals(date + "  " + Formatter.formatFileSize(activity, 2048), info("c.pdf"));

        tap(R.id.rv_content, "B_dir");
        tap(R.id.rv_content, "sub");
        assertEquals(Arrays.asList("deep.txt"), names(R.id.rv_content));
        assertEquals(Arrays.asList("根目录", "B_dir", "sub"), names(R.id.rv_dirs));
        // Tapping a tab cuts the trail after that tab and lists its directory.
        tap(R.id.rv_dirs, "B_dir");
        assertEquals(Arrays.asList("sub"), names(R.id.rv_content));
        assertEquals(Arrays.asList("根目录", "B_dir"), names(R.id.rv_dirs));

        tap(R.id.rv_content, "sub");
        // Back goes up one directory: from sub to B_dir, leaving the trail root, B_dir.
        back();
        assertEquals(Arrays.asList("根目录", "B_dir"), names(R.id.rv_dirs));
        tap(R.id.rv_dirs, "根目录");
        assertEquals(Arrays.asList("根目录"), names(R.id.rv_dirs));
        tap(R.id.rv_content, "B_dir");
        back();
        assertEquals(5, names(R.id.rv_content).size());
        assertFalse(activity.isFinishing());
        // Back at the root closes the chooser instead of moving up.
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filter() {
        open("{\"extension\":[\"pdf\"]}", PackageManager.PERMISSION_GRANTED);
        // The extension is given without a dot here; pdf files remain, while both directories stay
        // listed even though a_dir's only file is the one pdf elsewhere.
        assertEquals(Arrays.asList("a_dir", "B_dir", "c.pdf"), names(R.id.rv_content));

        // sub holds no pdf: its list is empty, and a drag over it leaves the chooser running.
        tap(R.id.rv_content, "B_dir");
        tap(R.id.rv_content, "sub");
        assertTrue(names(R.id.rv_content).isEmpty());
        RecyclerView list = activity.findViewById(R.id.rv_content);
        long time = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down at y 100, then move and up at y 300, all stamped with the same time; the list
            // must end idle.
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100, action == MotionEvent.ACTION_DOWN ? 100 : 300, 0));
        }
        assertEquals(RecyclerView.SCROLL_STATE_IDLE, list.getScrollState());
    }

    @Test
    public void check() {
        open("{\"count\":1}", PackageManager.PERMISSION_GRANTED);
        TextView tvInfo = activity.findViewById(R.id.tv_info);
        tap(R.id.rv_content, "c.pdf");
        // With count 1, the first tap checks c.pdf and fills tv_info. A second file is refused
        // with a toast and keeps its empty circle. Tapping the checked file again clears it.
        assertEquals("已选择 1 项", tvInfo.getText().toString());
        assertEquals(R.drawable.ic_check, checkMark("c.pdf"));
        tap(R.id.rv_content, "Z.txt");
        assertEquals("最多选择 1 项", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_circle, checkMark("Z.txt"));
        tap(R.id.rv_content, "c.pdf");
        assertEquals("", tvInfo.getText().toString());

        tap(R.id.rv_content, "c.pdf");
        // With a selection, iv_close only clears it and the activity stays open; a second close
        // with nothing selected finishes it.
        activity.findViewById(R.id.iv_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", tvInfo.getText().toString());
        assertEquals(R.drawable.ic_circle, checkMark("c.pdf"));
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.iv_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancel() {
        open(null, PackageManager.PERMISSION_GRANTED);
        tap(R.id.rv_content, "c.pdf");
        // Back at the root with a file selected still finishes, and the returned result gives the
        // callback no answer.
        back();
        returnResult();
        assertTrue(activity.isFinishing());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void permission() {
        open(null, PackageManager.PERMISSION_DENIED);
        // A denial still shows that READ_EXTERNAL_STORAGE was requested, finishes the activity,
        // and leaves the list without an adapter.
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(activity.isFinishing());
        assertNull(((RecyclerView) activity.findViewById(R.id.rv_content)).getAdapter());
    }

    @Test
    public void look() {
        open("{\"themeColor\":\"#FF0000\",\"folderIconColor\":\"#00FF00\",\"fileIconColor\":\"#0000FF\",\"rootDirName\":\"存储\"}",
                PackageManager.PERMISSION_GRANTED);
        // Colour options are hex strings: the theme colour tints the OK text and the check mark,
        // the folder colour tints directory icons, and the file colour tints file icons.
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.tv_ok)).getCurrentTextColor());
        assertEquals(Arrays.asList("存储"), names(R.id.rv_dirs));
        assertEquals(Color.GREEN, tint(row(R.id.rv_content, "a_dir").findViewById(R.id.iv_type)));
        assertEquals(Color.BLUE, tint(row(R.id.rv_content, "c.pdf").findViewById(R.id.iv_type)));
        tap(R.id.rv_content, "c.pdf");
        assertEquals(Color.RED, tint(row(R.id.rv_content, "c.pdf").findViewById(R.id.iv_check)));

        // Colours that do not parse must not stop selection from working; open builds a fresh page
        // and module, while answers is shared.
        open("{\"themeColor\":\"red-ish\",\"fileIconColor\":\"#12\"}", PackageManager.PERMISSION_GRANTED);
        tap(R.id.rv_content, "c.pdf");
        assertEquals("已选择 1 项", ((TextView) activity.findViewById(R.id.tv_info)).getText().toString());
    }

    private void open(String options, int grant) {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        module = new SelectFileModule();
        module.mUniSDKInstance = new UniSDKInstance(page);
        module.chooseFile(options == null ? null : JSON.parseObject(options), answers::add);
        started = shadowOf(page).getNextStartedActivityForResult();
        activity = Robolectric.buildActivity(SelectFileActivity.class, started.intent).setup().get();
        // The grant is delivered by hand with request code 12, then the looper is idled so the
        // list is filled before any row is read.
        activity.onRequestPermissionsResult(12, new String[]{READ_EXTERNAL_STORAGE}, new int[]{grant});
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void returnResult() {
        ShadowActivity shadow = shadowOf(activity);
        // Hands the activity's result code and intent to the module with the recorded request
        // code, as the runtime passes page results on.
        module.onActivityResult(started.requestCode, shadow.getResultCode(), shadow.getResultIntent());
    }

    private void back() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int listId, String name) {
        row(listId, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> names(int listId) {
        List<String> names = new ArrayList<>();
        RecyclerView list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(label(list.getChildAt(i)).getText().toString());
        }
        return names;
    }

    /**
     * names reads children in the same order as getChildAt, so the index of a name is its child
     * position.
     */
    private View row(int listId, String name) {
        RecyclerView list = activity.findViewById(listId);
        return list.getChildAt(names(listId).indexOf(name));
    }

    private String info(String name) {
        return ((TextView) row(R.id.rv_content, name).findViewById(R.id.tv_info)).getText().toString();
    }

    private int checkMark(String name) {
        ImageView check = row(R.id.rv_content, name).findViewById(R.id.iv_check);
        // getCreatedFromResId reports which drawable resource was set on the check ImageView.
        return shadowOf(check.getDrawable()).getCreatedFromResId();
    }

    /**
     * Tab rows are TextViews themselves; file rows keep their name in tv_name.
     */
    private static TextView label(View row) {
        return row instanceof TextView ? (TextView) row : row.findViewById(R.id.tv_name);
    }

    private static int tint(ImageView view) {
        return view.getImageTintList().getDefaultColor();
    }

    /**
     * Paths are relative to root; parent directories are created first, and the file holds size
     * zero bytes.
     */
    private void write(String path, int size) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }
}

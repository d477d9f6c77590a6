/*
 * Full-screen file picker: it asks for READ_EXTERNAL_STORAGE and builds its views only once that
 * is granted, finishing otherwise. FileAdapter lists the current directory and TabAdapter shows
 * the trail; both kinds of navigation end in onDirChange, which restores the scroll position the
 * scroll listener saved for that directory. Back steps up the trail, the close icon first clears
 * the selection, and OK returns the checked paths in the "respond" extra.
 */
package net.ralrino.selectfile;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SelectFileActivity extends BaseActivity {
    /**
     * Passed back to the hooks, which ignore it.
     */
    private final static int EXTERNAL_REQUEST = 12;
    private FileAdapter fileAdapter;
    private TabAdapter tabAdapter;
    private TextView tvInfo;
    private LinearLayoutManager mLayoutManager;
    private Map<String, String> mPositionMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_file);
        //检查权限
        this.requestPerms(EXTERNAL_REQUEST, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Override
    protected void onPermsGranted(int requestCode) {
        // The views and adapters exist only after this runs, so fileAdapter stays null while
        // permission is pending or refused.
        this.initView();
    }

    @Override
    protected void onPermsDenied(int requestCode) {
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // Before the views exist there is no trail, so back behaves as usual.
        if (fileAdapter == null) {
            super.onBackPressed();
            return;
        }
        List<File> list = fileAdapter.getCurrentDirs();
        // One trail entry returns to the root; more entries reopen the second-to-last one, which
        // onChangeDir then cuts the trail back to; an empty trail means the root is shown, so back
        // closes.
        if (list.size() == 1) {
            fileAdapter.initData();
        } else if (list.size() > 1) {
            fileAdapter.onChangeDir(list.get(list.size() - 2));
        } else {
            super.onBackPressed();
        }
    }

    private void initView() {
        mPositionMap = new HashMap<>();
        tvInfo = findViewById(R.id.tv_info);
        TextView tvOk = findViewById(R.id.tv_ok);
        RecyclerView rvDirs = findViewById(R.id.rv_dirs);
        rvDirs.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        RecyclerView rvContent = findViewById(R.id.rv_content);
        rvContent.setLayoutManager(mLayoutManager = new LinearLayoutManager(this));

        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //清除选中状态
                if (!fileAdapter.getCheckedPathList().isEmpty()) {
                    fileAdapter.getCheckedPathList().clear();
                    fileAdapter.notifyDataSetChanged();
                    tvInfo.setText("");
                } else {
                    SelectFileActivity.this.onBackPressed();
                }
            }
        });
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectFileActivity.this.onClickOk();
            }
        });

        //数据信息
        String optionsJson = getIntent().getStringExtra("options");
        // Missing or unparseable JSON leaves options null, and both adapters and the OK button
        // fall back to defaults.
        ExtraOptions options = null;
        try {
            options = JSON.parseObject(optionsJson, ExtraOptions.class);
        } catch (Exception ignored) {
        }
        if (options != null && options.getThemeColor() != null && !"".equals(options.getThemeColor())) {
            try {
                tvOk.setTextColor(Color.parseColor(options.getThemeColor()));
            } catch (Exception ignored) {
            }
        }

        rvContent.setAdapter(fileAdapter = new FileAdapter(this, options, new FileAdapter.Callback() {
            @Override
            public void onCheckedChange(List<String> list) {

                if (list.isEmpty()) {
                    tvInfo.setText("");
                } else {
                    tvInfo.setText(String.format(Locale.getDefault(), "已选择 %d 项", list.size()));
                }
            }

            @Override
            public void onCurrentChange(List<File> list) {
                // The first call arrives inside the FileAdapter constructor, before tabAdapter and
                // fileAdapter are assigned, so the tabs are skipped and onDirChange returns early.
                if (tabAdapter != null) {
                    tabAdapter.setData(list);
                }
                onDirChange();
            }
        }));
        rvContent.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Saves the first visible row and its pixel offset as "position,top" per
                // directory, so returning to a directory restores where it was left.
                // getChildAt returns null when the list shows no rows; nothing is saved then.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mLayoutManager.getChildAt(0) != null) {
                    View view = mLayoutManager.getChildAt(0);
                    mPositionMap.put(fileAdapter.getCurrentDir(), mLayoutManager.getPosition(view) + "," + view.getTop());
                }
            }
        });

        // A tab item that is null or has no path stands for the root and reloads it with an empty
        // trail.
        rvDirs.setAdapter(tabAdapter = new TabAdapter(this, options != null ? options.getRootDirName() : null, new TabAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FileInfo item) {
                if (fileAdapter == null) return;
                if (item == null || item.getPath() == null) {
                    fileAdapter.initData();
                } else {
                    fileAdapter.onChangeDir(new File(item.getPath()));
                }
                // onCurrentChange has already restored the scroll for a successful change;
                // repeating it applies the same saved position.
                onDirChange();
            }
        }));
    }

    /**
     * Parses the "position,top" string saved by the scroll listener; a directory with no entry
     * scrolls to the top, and "14,-37" becomes scrollToPositionWithOffset(14, -37).
     */
    private void onDirChange() {
        if (fileAdapter == null || fileAdapter.getCurrentDir() == null) {
            return;
        }
        int top = 0;
        int position = 0;
        String res = mPositionMap.get(fileAdapter.getCurrentDir());
        if (res != null && res.split(",").length == 2) {
            position = Integer.parseInt(res.split(",")[0]);
            top = Integer.parseInt(res.split(",")[1]);
        }
        mLayoutManager.scrollToPositionWithOffset(position, top);
    }

    /**
     * SelectFileModule.REQUEST_CODE is sent as the result code; the module checks only the request
     * code and the "respond" extra, so an empty selection still answers the caller.
     */
    private void onClickOk() {
        Intent data = new Intent();
        data.putStringArrayListExtra("respond", fileAdapter.getCheckedPathList());
        this.setResult(SelectFileModule.REQUEST_CODE, data);
        finish();
    }
}

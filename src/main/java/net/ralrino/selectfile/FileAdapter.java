/*
 * Lists one directory of external storage for a RecyclerView and keeps both a multi-file selection
 * and a trail of opened directories. onChangeDir filters, sorts and converts a directory's entries
 * into FileInfo rows, updates currentDirs and reports it through Callback.onCurrentChange. Tapping
 * a folder row calls onChangeDir again, while tapping a file toggles its path in checkedPathList,
 * up to the configured count, and reports through onCheckedChange. The constructor already lists
 * the storage root, so onCurrentChange fires before the constructor returns.
 */
package net.ralrino.selectfile;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {
    private final Context context;
    private final ExtraOptions options;
    private final Callback callback;
    /**
     * Absolute path of the directory last listed successfully; it keeps its old value when
     * onChangeDir gets an invalid directory.
     */
    private String currentDir;
    private final SimpleDateFormat DATE_FORMAT;
    private final ArrayList<FileInfo> fileInfoList;
    /**
     * Never cleared by directory changes, so a selection can span several directories.
     */
    private final ArrayList<String> checkedPathList;
    /**
     * Directories opened below the root, in order; an empty trail means the root itself is shown.
     */
    private List<File> currentDirs;

    public FileAdapter(Context context, ExtraOptions options, Callback callback) {
        this.context = context;
        this.options = options;
        this.callback = callback;
        DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        fileInfoList = new ArrayList<>();
        checkedPathList = new ArrayList<>();
        currentDirs = new ArrayList<>();

        initData();
    }

    /**
     * Lists the storage root and, through isReset, empties the trail.
     */
    public void initData() {
        onChangeDir(Environment.getExternalStorageDirectory(), true);
    }

    public void onChangeDir(File file) {
        onChangeDir(file, false);
    }

    public String getCurrentDir() {
        return currentDir;
    }

    private void onChangeDir(File file, boolean isReset) {
        // Clearing first means a null, non-directory or unlistable argument ends with an empty
        // list, while currentDir and the trail keep their old values and no callback fires.
        fileInfoList.clear();
        if (file == null || !file.isDirectory()) {
            this.notifyDataSetChanged();
            return;
        }
        currentDir = file.getAbsolutePath();
        // An entry counts as having content when it is a visible file, or a visible directory
        // whose list() is non-empty; null from list() counts as empty, so unreadable folders are
        // hidden too.
        File[] files = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // hidden entries and empty directories are left out
                int childCount;
                if (file.isHidden()) {
                    childCount = 0;
                } else if (!file.isDirectory()) {
                    childCount = 1;
                } else {
                    String[] children = file.list();
                    childCount = children == null ? 0 : children.length;
                }
                // Directories always pass the suffix test, so a non-empty folder stays listed even
                // if it holds no matching file; regular files must end with one of the suffixes.
                if (options != null && options.getExtension() != null && options.getExtension().length > 0) {
                    boolean result = false;
                    for (String s : options.getExtension()) {
                        if (file.isDirectory() || file.getName().endsWith(s)) {
                            result = true;
                            break;
                        }
                    }
                    return result && childCount > 0;
                }
                return childCount > 0;
            }
        });
        if (files == null) {
            this.notifyDataSetChanged();
            return;
        }
        // Folders sort before files, then names compare lowercased; for folder "b" and files
        // "c.txt" and "A.txt" the order is b, A.txt, c.txt.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                if (f1.isDirectory() ^ f2.isDirectory()) {
                    return f1.isDirectory() ? -1 : 1;
                }
                return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
            }
        });
        for (File tmp : files) {
            FileInfo item = new FileInfo();
            Date d = new Date();
            d.setTime(tmp.lastModified());
            item.setPath(tmp.getAbsolutePath());
            item.setDir(tmp.isDirectory());
            item.setName(tmp.getName());
            item.setDateTime(DATE_FORMAT.format(d));
            // Size text exists only for regular files, so folder rows show just the date.
            item.setSize(tmp.isFile() ? Formatter.formatFileSize(context, tmp.length()) : "");
            fileInfoList.add(item);
        }
        this.notifyDataSetChanged();
        // Opening a directory already in the trail cuts the trail after it, otherwise the
        // directory is appended. With trail [/s/a, /s/a/b], opening /s/a gives [/s/a]; opening
        // /s/a/b/c gives [/s/a, /s/a/b, /s/a/b/c].
        if (!isReset) {
            int index = -1;
            for (int i = 0; i < this.currentDirs.size(); i++) {
                if (this.currentDirs.get(i).getPath().equals(file.getAbsolutePath())) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                this.currentDirs.add(file);
            } else {
                this.currentDirs = this.currentDirs.subList(0, index + 1);
            }
        } else {
            this.currentDirs.clear();
        }
        if (callback != null) {
            // The live trail list is passed, not a copy.
            callback.onCurrentChange(this.currentDirs);
        }
    }

    /**
     * Returns the live list; SelectFileActivity clears it in place and sends it back as the
     * result.
     */
    public ArrayList<String> getCheckedPathList() {
        return checkedPathList;
    }

    public List<File> getCurrentDirs() {
        return this.currentDirs;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_file, parent, false);
        return new FileViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int pos) {
        final FileInfo info = this.fileInfoList.get(pos);
        // Checked state is looked up by path, so it survives leaving and re-entering a directory.
        boolean isChecked = checkedPathList.contains(info.getPath());
        holder.ivType.setImageResource(info.isDir() ? R.drawable.ic_folder : R.drawable.ic_file);
        holder.tvName.setText(info.getName());
        holder.tvInfo.setText(String.format("%s  %s", info.getDateTime(), info.getSize()));
        holder.ivCheck.setImageResource(isChecked ? R.drawable.ic_check : R.drawable.ic_circle);
        // Folders cannot be checked, so their check icon is hidden.
        holder.ivCheck.setVisibility(info.isDir() ? View.GONE : View.VISIBLE);
        // Color.parseColor throws on an unparseable string; the catch leaves that tint and any
        // tint after it unset instead of failing the bind.
        try {
            // Tints are cleared first, so a recycled holder keeps no tint from an earlier row.
            holder.ivType.setImageTintList(null);
            holder.ivCheck.setImageTintList(null);
            if (options != null && options.getFolderIconColor() != null && !"".equals(options.getFolderIconColor()) && info.isDir()) {
                holder.ivType.setImageTintList(ColorStateList.valueOf(Color.parseColor(options.getFolderIconColor())));
            }
            if (options != null && options.getFileIconColor() != null && !"".equals(options.getFileIconColor()) && !info.isDir()) {
                holder.ivType.setImageTintList(ColorStateList.valueOf(Color.parseColor(options.getFileIconColor())));
            }

            // Only checked rows get the theme tint; unchecked circles keep the default color.
            if (options != null && options.getThemeColor() != null && !"".equals(options.getThemeColor()) && isChecked) {
                holder.ivCheck.setImageTintList(ColorStateList.valueOf(Color.parseColor(options.getThemeColor())));
            }
        } catch (Exception ignored) {
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = info.getPath();
                if (info.isDir()) {
                    onChangeDir(new File(path));
                } else {
                    // Unchecking is tested before the limit, so a checked file can always be
                    // removed even when the limit is reached.
                    if (checkedPathList.contains(path)) {
                        checkedPathList.remove(path);
                    } else {
                        //超过最大值
                        if (options != null && options.getCount() > 0 && checkedPathList.size() >= options.getCount()) {
                            Toast.makeText(context, String.format(Locale.getDefault(), "最多选择 %d 项", options.getCount()), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        checkedPathList.add(path);
                    }
                    // Rebinding this row swaps the check icon and its tint.
                    FileAdapter.this.notifyItemChanged(pos);
                    if (callback != null) {
                        callback.onCheckedChange(checkedPathList);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.fileInfoList.size();
    }

    /**
     * Looks up the row's views once per inflated row so binds reuse them.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        ImageView ivType;
        TextView tvName;
        TextView tvInfo;
        ImageView ivCheck;

        public FileViewHolder(View itemView) {
            super(itemView);
            ivType = itemView.findViewById(R.id.iv_type);
            tvName = itemView.findViewById(R.id.tv_name);
            tvInfo = itemView.findViewById(R.id.tv_info);
            ivCheck = itemView.findViewById(R.id.iv_check);
        }
    }

    /**
     * Receives the trail after each successful directory change and the checked paths after each
     * toggle.
     */
    public interface Callback {
        void onCurrentChange(List<File> list);

        void onCheckedChange(List<String> list);
    }
}

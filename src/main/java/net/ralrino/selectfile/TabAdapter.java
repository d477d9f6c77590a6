/*
 * Feeds the tab bar above the file list. It holds a root entry followed by one entry per directory
 * passed to setData, binds each entry's name into a TextView row, and forwards a tap on a row to
 * the listener with that row's FileInfo. The root entry is built once and re-added first on every
 * setData, so position 0 is always the root, whose path stays null.
 */
package net.ralrino.selectfile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The tab bar over the file list: a root tab, then one tab per directory of FileAdapter's trail.
 */
public class TabAdapter extends RecyclerView.Adapter<TabAdapter.TabViewHolder> {
    private final Context context;
    private final OnItemClickListener listener;
    /**
     * rootInfo is kept as a field so that every setData puts the same root object back at the
     * front.
     */
    private final FileInfo rootInfo;
    private final ArrayList<FileInfo> tabList;

    public TabAdapter(Context context, String rootDirName, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        rootInfo = new FileInfo();
        // A null rootDirName falls back to "根目录", the tab SelectFileTest expects when no options
        // are given.
        rootInfo.setName(rootDirName != null ? rootDirName : "根目录");
        tabList = new ArrayList<>();
        tabList.add(rootInfo);
    }

    /**
     * Replaces the whole trail, and tabs follow the list's order. For example, [B_dir, B_dir/sub]
     * gives the tabs root, B_dir, sub; an empty list leaves only the root.
     */
    public void setData(List<File> list) {
        tabList.clear();
        tabList.add(rootInfo);
        for (File file : list) {
            FileInfo item = new FileInfo();
            item.setPath(file.getAbsolutePath());
            item.setName(file.getName());
            tabList.add(item);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_tab, parent, false);
        return new TabViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TabViewHolder holder, int pos) {
        // info is final so that the click handler reports the entry bound at this moment. A tap
        // with no listener does nothing.
        final FileInfo info = this.tabList.get(pos);
        holder.tvName.setText(info.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(info);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.tabList.size();
    }

    public static class TabViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;

        public TabViewHolder(View itemView) {
            super(itemView);
            // The item_tab layout's root must be a TextView, or this cast throws.
            tvName = (TextView) itemView;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(FileInfo item);
    }
}

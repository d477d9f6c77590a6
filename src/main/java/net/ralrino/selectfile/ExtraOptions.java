/*
 * Holds the picker settings that SelectFileActivity parses from the JSON "options" extra through
 * these setters, and that FileAdapter and TabAdapter then read; every field may stay null or 0
 * when the JSON omits it.
 */
package net.ralrino.selectfile;

public class ExtraOptions {
    /**
     * 可选文件的最大个数
     */
    private int count;
    /**
     * 可选文件的后缀名
     */
    private String[] extension;
    /**
     * 初始路径对应的显示文案
     */
    private String rootDirName;
    /**
     * 主题颜色
     */
    private String themeColor;
    /**
     * 文件夹图标的颜色
     */
    private String folderIconColor;
    /**
     * 文件图标的颜色
     */
    private String fileIconColor;

    public int getCount() {
        return count;
    }

    /**
     * FileAdapter treats 0 or a negative count as no limit on how many files may be checked.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public String[] getExtension() {
        return extension;
    }

    /**
     * Each entry is matched against file names with endsWith, so "pdf" accepts "a.pdf" but not
     * "a.PDF"; null or an empty array turns the filter off.
     */
    public void setExtension(String[] extension) {
        this.extension = extension;
    }

    public String getRootDirName() {
        return rootDirName;
    }

    public void setRootDirName(String rootDirName) {
        this.rootDirName = rootDirName;
    }

    public String getThemeColor() {
        return themeColor;
    }

    /**
     * Colors are strings for Color.parseColor, such as "#FF9800"; empty or unparseable values are
     * skipped by the readers, leaving default colors.
     */
    public void setThemeColor(String themeColor) {
        this.themeColor = themeColor;
    }

    public String getFolderIconColor() {
        return folderIconColor;
    }

    public void setFolderIconColor(String folderIconColor) {
        this.folderIconColor = folderIconColor;
    }

    public String getFileIconColor() {
        return fileIconColor;
    }

    public void setFileIconColor(String fileIconColor) {
        this.fileIconColor = fileIconColor;
    }
}

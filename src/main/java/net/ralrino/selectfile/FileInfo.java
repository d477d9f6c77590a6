package net.ralrino.selectfile;

/**
 * One row of the file list or one tab of the directory trail; the root tab has a null path.
 */
public class FileInfo {
    /**
     * Absolute path; it stays null for the root tab.
     */
    private String path;
    private boolean dir;
    private String name;
    /**
     * Held as a String, so nothing in this class parses or orders it as a date or number.
     */
    private String dateTime;
    private String size;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isDir() {
        return dir;
    }

    public void setDir(boolean dir) {
        this.dir = dir;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}

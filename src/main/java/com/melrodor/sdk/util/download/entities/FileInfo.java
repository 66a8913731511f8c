package com.melrodor.sdk.util.download.entities;

/**
 * A file to download: its id, whether it is the main expansion file, where it comes from, its
 * name and length, and the bytes finished so far.
 */
public class FileInfo {

    private int id;
    private boolean isMain;
    private String url;
    private String fileName;
    private int length;
    private int finished;

    public FileInfo(int id, boolean isMain, String url, String fileName, int length, int finished) {
        this.id = id;
        this.isMain = isMain;
        this.url = url;
        this.fileName = fileName;
        this.length = length;
        this.finished = finished;
    }

    public int getId() {
        return id;
    }

    public boolean getIsMain() {
        return isMain;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public int getLength() {
        return length;
    }

    public int getFinished() {
        return finished;
    }

    public void setFinished(int finished) {
        this.finished = finished;
    }
}

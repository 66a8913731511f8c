package com.melrodor.sdk.util.download.tool;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.melrodor.sdk.util.ICC_Logger;
import com.melrodor.sdk.util.ICC_ObbFileUtil;
import com.melrodor.sdk.util.download.entities.FileInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file in byte ranges on background threads into the expansion folder
 * (DOWNLOAD_PATH/&lt;package&gt;/&lt;fileName&gt;, where ICC_ObbFileUtil looks). It reports to the
 * handler: message 6 after each read (arg1 bytes done in all, arg2 bytes of that read) and
 * message 5 with the FileInfo once the file is whole. Setting isPause stops it.
 */
public class DownloadTask {

    public static final String DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "Android" + File.separator + "obb";

    public volatile boolean isPause = false;

    private Context ctx;
    private FileInfo fileInfo;
    private Handler handler;
    private int threadCount;
    private int finished = 0;
    private int runningThreads;

    public DownloadTask(Context context, FileInfo fileInfo, Handler handler, int threadCount) {
        this.ctx = context;
        this.fileInfo = fileInfo;
        this.handler = handler;
        this.threadCount = Math.max(1, threadCount);
    }

    public void download() {
        // The parts go to a .tmp file that is renamed once whole, so a part-done file never
        // passes for a delivered one.
        final File target = new File(ICC_ObbFileUtil.generateSaveFileName(ctx, fileInfo.getFileName()));
        final File temp = new File(target.getPath() + ".tmp");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    target.getParentFile().mkdirs();
                    RandomAccessFile raf = new RandomAccessFile(temp, "rw");
                    raf.setLength(fileInfo.getLength());
                    raf.close();
                } catch (IOException e) {
                    ICC_Logger.error("DownloadTask create file failed: " + e.getMessage());
                    return;
                }
                int length = fileInfo.getLength();
                int block = length / threadCount;
                runningThreads = threadCount;
                for (int i = 0; i < threadCount; i++) {
                    int start = i * block;
                    int end = (i == threadCount - 1) ? length - 1 : start + block - 1;
                    new RangeThread(temp, target, start, end).start();
                }
            }
        }).start();
    }

    // Counts and reports under one lock, so the progress messages queue in the order of their
    // totals and the last one carries the whole length.
    private synchronized void addFinished(int count) {
        finished += count;
        handler.obtainMessage(6, finished, count).sendToTarget();
    }

    private class RangeThread extends Thread {
        private File temp;
        private File target;
        private int start;
        private int end;

        RangeThread(File temp, File target, int start, int end) {
            this.temp = temp;
            this.target = target;
            this.start = start;
            this.end = end;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                if (start <= end) {
                    connection = (HttpURLConnection) new URL(fileInfo.getUrl()).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(20000);
                    connection.setRequestProperty("Range", "bytes=" + start + "-" + end);
                    InputStream in = connection.getInputStream();
                    RandomAccessFile raf = new RandomAccessFile(temp, "rw");
                    raf.seek(start);
                    byte[] buffer = new byte[8192];
                    int len;
                    while (!isPause && (len = in.read(buffer)) != -1) {
                        raf.write(buffer, 0, len);
                        addFinished(len);
                    }
                    raf.close();
                    in.close();
                }
            } catch (IOException e) {
                ICC_Logger.error("DownloadTask " + fileInfo.getFileName() + " failed: " + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            synchronized (DownloadTask.this) {
                if (--runningThreads == 0 && finished == fileInfo.getLength() && temp.renameTo(target)) {
                    handler.obtainMessage(5, fileInfo).sendToTarget();
                }
            }
        }
    }
}

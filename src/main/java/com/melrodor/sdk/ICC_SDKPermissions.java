/*
 * Fetches the Play configuration that holds the licensing public key, then uses the Play licensing
 * library to find and download the app's expansion (OBB) files. setGooglePlayConfig loads any
 * cached parameters from preferences and polls the web layer until result stores fresh ones.
 * obbDownload later reads public_key from those parameters to build a LicenseChecker. The licence
 * callbacks either fill obbFileList from the expansion policy or report a failure to obbCallback
 * as JSON built by generateContent. mHandler then downloads the list one file at a time, updating
 * downloadDialog, and reports success once the list is empty.
 */
package com.melrodor.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.melrodor.sdk.util.ICC_Logger;
import com.melrodor.sdk.util.ICC_ObbFileUtil;
import com.melrodor.sdk.util.PreferencesUtil;
import com.melrodor.sdk.util.UdpThread;
import com.melrodor.sdk.util.download.entities.FileInfo;
import com.melrodor.sdk.util.download.tool.DownloadDialog;
import com.melrodor.sdk.util.download.tool.DownloadTask;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ICC_SDKPermissions implements ICC_Callback, LicenseCheckerCallback {

    /**
     * Salt used with the package name and the device ANDROID_ID to protect the licence policy's
     * locally cached data, as set up in obbDownload.
     */
    private static final byte[] SALT = new byte[]{
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    protected Activity ctx;
    /**
     * Running downloads keyed by FileInfo id; message 4 looks a task up here to pause it.
     */
    protected Map<Integer, DownloadTask> mTasks = new LinkedHashMap<>();
    protected DecimalFormat decimalFormat = new DecimalFormat("#0.00");
    private final String GOOGLE_KEY = "GOOGLE_KEY";
    private JSONObject googlePlayParams = new JSONObject();
    /**
     * Size of the file being downloaded, in MB with two decimals; it is set when a download starts
     * and reused in every progress update.
     */
    protected String fileLength;
    /**
     * Set by result once a config arrives, which ends the polling loop in setGooglePlayConfig
     * early.
     */
    private boolean isGetGooglePlayConfig;
    private LicenseChecker checker;
    private APKExpansionPolicy aep;
    /**
     * Expansion files still to fetch, in policy order; the head is the file in progress, and
     * message 5 removes each file as it finishes.
     */
    private List<FileInfo> obbFileList = new ArrayList<>();
    protected DownloadDialog downloadDialog;
    protected ICC_Callback obbCallback;
    private static byte[] lockByte = new byte[0];
    /**
     * Download states on the thread that creates this object: 3 starts the head file, 4 pauses a
     * task, 5 finishes a file, 6 reports progress.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 3:
                    // Always the head of the list, so files are fetched strictly in order.
                    FileInfo fileInfo = obbFileList.get(0);
                    DownloadTask task = new DownloadTask(ctx, fileInfo, mHandler, 3);
                    task.download();
                    mTasks.put(fileInfo.getId(), task);
                    String fileName = fileInfo.getFileName();
                    // Bytes to MB, e.g. 157286400 / 1024 / 1024 = 150.00, giving "150.00MB".
                    fileLength = decimalFormat.format(fileInfo.getLength() / 1024.0 / 1024.0) + "MB";
                    // The dialog title is the file name up to its first dot, e.g. "main.3.app.obb"
                    // gives "main".
                    downloadDialog.setContent(fileName.substring(0, fileName.indexOf(".")));
                    break;
                case 4:
                    FileInfo file = (FileInfo) msg.obj;
                    // Pausing only sets the task's flag; an unknown id is ignored.
                    DownloadTask pausedTask = mTasks.get(file.getId());
                    if (pausedTask != null) {
                        pausedTask.isPause = true;
                    }
                    break;
                case 5:
                    FileInfo lastFile = (FileInfo) msg.obj;
                    downloadDialog.setProgress(100);
                    downloadDialog.setPercentage(lastFile.getFinished() + " / " + lastFile.getLength());
                    Toast.makeText(ctx, lastFile.getFileName() + "download successful", Toast.LENGTH_SHORT).show();
                    // Removing the finished file makes the next one the head that message 3 picks
                    // up.
                    obbFileList.remove(lastFile);
                    if (obbFileList.size() != 0) {
                        Message message = new Message();
                        message.what = 3;
                        // The next file is started through the handler of the ICC_SDK_T singleton,
                        // not through mHandler.
                        ICC_SDK_T.getInstance().getHandler().sendMessage(message);
                    } else {
                        downloadDialog.dismiss();
                        // Success is reported only after the last file.
                        getObbCallback().result(generateContent(0, "obb download success"));
                    }
                    break;
                case 6:
                    int finished = msg.arg1;
                    // Progress always belongs to the head file; arg1 holds the bytes finished so
                    // far.
                    FileInfo currFile = obbFileList.get(0);
                    currFile.setFinished(finished);
                    // E.g. 52428800 of 157286400 bytes gives 0.333, so the bar shows 33 after int
                    // truncation and the text reads "50.00MB / 150.00MB".
                    double percentage = (double) finished / currFile.getLength();
                    int fileProgress = (int) (percentage * 100);
                    downloadDialog.setProgress(fileProgress);
                    downloadDialog.setPercentage(decimalFormat.format(finished / 1024.0 / 1024.0)
                            + "MB / " + fileLength);
                    break;
            }
        }
    };

    public Handler getHandler() {
        return mHandler;
    }

    protected ICC_Callback getObbCallback() {
        return obbCallback;
    }

    ICC_SDKPermissions(Activity activity) {
        ctx = activity;
    }

    /**
     * set google play config
     */
    protected void setGooglePlayConfig() {
        // A config cached by an earlier run is used at once, so a key can be available even if the
        // fetch below fails; a malformed cache is logged and the empty object is kept.
        String params = PreferencesUtil.getGoogleParam(ICC_SDK_T.getInstance().getGameActivity());
        if (!TextUtils.isEmpty(params)) {
            try {
                googlePlayParams = new JSONObject(params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Polls on a background thread: each round asks the web layer for the config with this
        // object as callback, then waits 3 s. It stops after 3 rounds, as soon as result sets
        // isGetGooglePlayConfig, or when the singleton is gone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 3;
                do {
                    if (null == ICC_SDK_T.getInstance()) {
                        return;
                    }
                    // A callback is registered again on every round, and each reply arrives in
                    // result.
                    ICC_SDK_T.getInstance().evalJavascript(String.format("window.MELRODOR_PASSPORT.getGooglePlayConfig(%s);", ICC_SDK_T.getInstance().registerCallback(ICC_SDKPermissions.this)));
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    --count;
                } while (!isGetGooglePlayConfig && 0 < count);
            }
        }).start();
    }

    protected JSONObject getGooglePlayConfig() {
        return googlePlayParams;
    }

    @Override
    public void result(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            // A missing sdk_result falls back to -3108, the failure code used throughout this
            // class, so only an explicit 0 is accepted.
            int code = json.optInt("sdk_result", -3108);
            if (0 == code) {
                String params = json.optString("sdk_message", "");
                // The raw text is cached before it is parsed; if sdk_message is not valid JSON it
                // is still stored, but the flag stays false and polling goes on.
                PreferencesUtil.setGoogleParam(ICC_SDK_T.getInstance().getGameActivity(), params);
                googlePlayParams = new JSONObject(params);
                isGetGooglePlayConfig = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when every listed file exists on disk with its expected length; an empty list also
     * yields true.
     */
    protected boolean obbFilesDelivered() {

        synchronized (obbFileList) {
            for (FileInfo fileInfo : obbFileList) {
                // The server's file name, which the download saves under; it may carry an earlier
                // version code than the installed one.
                String fileName = fileInfo.getFileName();

                if (!ICC_ObbFileUtil.doesFileExist(ctx, fileName, fileInfo.getLength(), false)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * 下载OBB文件,许可检查延迟执行
     *
     * @param callback
     */
    public void obbDownload(final ICC_Callback callback) {
        // Stored first so that every later outcome, including the asynchronous licence callbacks,
        // reports to the same callback.
        obbCallback = callback;
        /**
         * 这里需要处理android M之后的权限问题
         */
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ICC_Logger.info("ICC_SDKPermissions Starting Obb Initialization");
                    final String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
                    // The policy's cached data is tied to SALT, the package name and ANDROID_ID;
                    // resetPolicy clears it so the expansion URLs come from a fresh server
                    // response.
                    aep = new APKExpansionPolicy(ctx, new AESObfuscator(SALT, ctx.getPackageName(), androidId));
                    aep.resetPolicy();
                    try {
                        // An empty or malformed public_key makes the constructor throw
                        // IllegalArgumentException, which is reported as -3108 instead of running
                        // a check.
                        checker = new LicenseChecker(ctx, aep, googlePlayParams.optString("public_key", ""));
                    } catch (IllegalArgumentException e) {
                        Toast.makeText(ctx, "PublicKey get error", Toast.LENGTH_LONG).show();
                        callback.result(generateContent(-3108, "PublicKey get error : " + e.getMessage()));
                        return;
                    }
                    // The answer arrives through allow, dontAllow or applicationError.
                    checker.checkAccess(ICC_SDKPermissions.this);
                }
            };
            // Deferred 1.5 s on the calling thread's looper, so obbDownload must be called on a
            // thread that has a Looper.
            new Handler().postDelayed(runnable, 1500);
        } else {
            Toast.makeText(ctx, "Obb download failed,permission not allowed", Toast.LENGTH_LONG).show();
            callback.result(generateContent(-3108, "android.permission.WRITE_EXTERNAL_STORAGE not allow"));
        }
    }

    @Override
    public void allow(int i) {
        // The URL count comes from the licence response stored in the policy; zero means the
        // server listed no expansion files.
        int count = aep.getExpansionURLCount();
        if (0 == count) {
            // Licence callbacks may arrive off the main thread, so toast and callback work is
            // posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, "No obb resources were found from the Google play", Toast.LENGTH_LONG).show();
                    obbCallback.result(generateContent(-3108, "No obb resources were found from the Google play"));
                }
            });
        } else {
            synchronized (obbFileList) {
                for (int index = 0; index < count; ++index) {
                    String fileName = aep.getExpansionFileName(index);
                    long fileSize = aep.getExpansionFileSize(index);
                    String url = aep.getExpansionURL(index);
                    aep.getValidityTimestamp();
                    // isMain is true when the text before the first dot is "main", e.g.
                    // "main.12.app.obb".
                    boolean isMain = "main".equals(fileName.substring(0, fileName.indexOf(".")));
                    // Each FileInfo takes the list index as its id, the size narrowed to int, and
                    // 0 bytes finished.
                    obbFileList.add(new FileInfo(index, isMain, url, fileName, (int) fileSize, 0));
                }
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Files already on disk are reported with the code -3108 and their own
                    // message.
                    if (obbFilesDelivered()) {
                        Toast.makeText(ctx, "Obb resources already exist", Toast.LENGTH_LONG).show();
                        obbCallback.result(generateContent(-3108, "Obb resources already exist"));
                    } else {
                        // The target directory is DOWNLOAD_PATH plus the package name; creating it
                        // here lets a storage failure be reported before any dialog appears.
                        File downloadFile = new File(
                                String.format("%s%s%s", DownloadTask.DOWNLOAD_PATH, File.separator, ctx.getPackageName()),
                                obbFileList.size() == 0 ? "null.obb" : obbFileList.get(0).getFileName());
                        if (!downloadFile.getParentFile().exists()) {
                            if (!downloadFile.getParentFile().mkdirs()) {
                                Toast.makeText(ctx, "Obb download failed,permission not allowed", Toast.LENGTH_LONG).show();
                                obbCallback.result(generateContent(-3108, "android.permission.WRITE_EXTERNAL_STORAGE not allow"));
                                return;
                            }
                        }
                        // This method only shows the dialog; downloading begins when message 3
                        // reaches mHandler.
                        downloadDialog = new DownloadDialog(ctx);
                        downloadDialog.show();
                    }
                }
            });
        }
    }

    @Override
    public void dontAllow(final int responseCode) {
        // The licence was refused; the library's responseCode is echoed in both the toast and the
        // callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, "Cannot access obb resources, please check " + responseCode, Toast.LENGTH_LONG).show();
                obbCallback.result(generateContent(-3108, "Cannot access obb resources, please check " + responseCode));
            }
        });
    }

    @Override
    public void applicationError(final int errorCode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, "Access obb resources has exception: " + errorCode, Toast.LENGTH_LONG).show();
                obbCallback.result(generateContent(-3108, "Access obb resources has exception: " + errorCode));
            }
        });
    }

    /**
     * Builds the JSON that every callback receives, e.g. (0, "obb download success") gives
     * {"sdk_result":0,"sdk_message":"obb download success"}; it returns null only if put throws.
     */
    String generateContent(int code, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("sdk_result", code);
            result.put("sdk_message", message);
            return result.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Forwards to the billing singleton only if it exists.
     */
    public void onResume() {
        if (null != ICC_Billing.getInstance()) {
            ICC_Billing.getInstance().onResume();
        }
    }

    /**
     * Each singleton is released only if it was created, in this order: billing, Google login, UDP
     * thread.
     */
    public void destroy() {
        if (null != ICC_Billing.getInstance()) {
            ICC_Billing.getInstance().destroy();
        }
        if (null != ICC_GoogleLogin.getInstance()) {
            ICC_GoogleLogin.getInstance().destroy();
        }
        if (null != UdpThread.getInstance()) {
            UdpThread.getInstance().destroy();
        }
    }
}

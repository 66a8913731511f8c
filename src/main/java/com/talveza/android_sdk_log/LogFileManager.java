/*
 * Keeps one per-device log file in the app's internal files directory and lets callers append to
 * it, read it back whole and delete it. The first append to a missing file writes a three-line
 * header before the entry: device brand, model and Android version, then the id and current time,
 * then process name and app version. The class is a singleton bound to the application context.
 * The constructor fixes the file name, and every method resolves the file from logFileName each
 * time it is called.
 */
package com.talveza.android_sdk_log;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogFileManager {
    /**
     * This default name holds only until the singleton is built; the constructor replaces it with
     * one that embeds LogCollectorUtility.getMid, and reads, writes and deletes look the name up
     * again on each call.
     */
    public static String logFileName = "bl_log.txt";
    private static LogFileManager sInstance = null;
    private Context mContext = null;
    /**
     * Returns null without building anything when context is null. Otherwise the first non-null
     * context creates the instance and later contexts are ignored. The method is synchronized so
     * two threads cannot create two instances.
     */
    public static synchronized LogFileManager getInstance(Context context){
        if(context == null){
            LogHelper.Log(" LogFileManager Context is null");
            return null;
        }
        if (sInstance == null) {
            sInstance = new LogFileManager(context);
        }
        return sInstance;
    }
    private LogFileManager(Context context){
        // Keeps the application context rather than the caller's, so an activity passed in is not
        // held by the long-lived singleton.
        mContext = context.getApplicationContext();
        logFileName="bl_"+LogCollectorUtility.getMid(mContext)+".txt";
    }

    /**
     * Returns null rather than a File when nothing has been logged yet or the file was deleted, so
     * callers must check before use.
     */
    public File getUploadLogFile(){
        File fileDir = mContext.getFilesDir();
        File logFile = new File(fileDir,logFileName);
        if(logFile.exists()){
            return logFile;
        }
        else{
            return null;
        }
    }

    /**
     * Reads the whole file into memory in 8 KB chunks and decodes it with the platform default
     * charset. It returns an empty string when the file is missing or any read throws, so a caller
     * sees a failure the same way as an empty log.
     */
    public String getUploadLogString(){
        String result="";
        File logFile = getUploadLogFile();
        FileInputStream bis = null;
        ByteArrayOutputStream outStream = null;
        try {
            if (logFile ==null) return  result;
            bis = new FileInputStream(logFile);

            outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count = 0;
            // read returns -1 only at end of file, and each pass copies just count bytes, so a
            // short last chunk (say 300 bytes) adds no leftover buffer data.
            while((count =bis.read(buffer)) != -1)
            {
                outStream.write(buffer, 0, count);
            }
            result=outStream.toString();
        } catch (Exception e) {
            LogHelper.Log("getUploadLogFile Exception:"+e.toString());
        }finally {
            if(bis!=null){
                try{
                    bis.close();
                }catch (IOException ex){
                    LogHelper.Log("getUploadLogFile IOException:"+ex.toString());
                }
            }
            if(outStream!=null){
                try{
                    outStream.close();
                }catch (IOException eb){
                    LogHelper.Log("getUploadLogFile eb IOException:"+eb.toString());
                }
            }
        }
        return result;
    }
    /**
     * Does nothing when the file is absent; any exception is logged rather than thrown.
     */
    public  void deleteUploadLogFile(){
        try{
            File fileDir = mContext.getFilesDir();
            File logFile = new File(fileDir,logFileName);
            if(logFile.exists()){
                logFile.delete();
            }
        }
        catch (Exception ex){
            LogHelper.Log("deleteUploadLogFile Exception:"+ex.toString());
        }
    }
    //保存日志到文件
    public boolean saveLogFileToInternal(String content){
        // Returns true once the entry is written and false if any step throws. Each entry ends
        // with CRLF and is encoded as UTF-8.
        try{
            File fileDir = mContext.getFilesDir();
            if(!fileDir.exists()){
                fileDir.mkdirs();
            }
            File logFile = new File(fileDir,logFileName);
            // Existence is checked before the stream opens, because opening in append mode creates
            // the file and would hide that it is new.
            boolean isNewFile = false;
            if(!logFile.exists()){
                isNewFile = true;
            }
            // Opened in append mode, so earlier lines are kept; closed even when a write fails.
            try (FileOutputStream outputStream = new FileOutputStream(logFile,true)) {
                if(isNewFile){
                    //获取机器的基本信息
                    String mt="手机厂商:"+LogCollectorUtility.getDeviceBrand()+" 手机型号:"+LogCollectorUtility.getSystemModel()+" Android:"+LogCollectorUtility.getSystemVersion()+LINEND;
                    String mid = LogCollectorUtility.getMid(mContext)+" "+LogCollectorUtility.getCurrentTime()+LINEND;
                    String appInfo = LogCollectorUtility.getAppProcessName(mContext)+" VerName:"+LogCollectorUtility.getVerName(mContext)+" VerCode:"+LogCollectorUtility.getVerCode(mContext)+LINEND;
                    outputStream.write(mt.getBytes(CHARSET));
                    outputStream.write(mid.getBytes(CHARSET));
                    outputStream.write(appInfo.getBytes(CHARSET));
                }
                String saveContent= content+LINEND;
                outputStream.write(saveContent.getBytes(CHARSET));
            }
            return true;
        }
        catch (Exception ex){
            LogHelper.Log("saveLogFileToInternal Exception:"+ex.toString());
            return false;
        }

    }
    //行结束符
    private static final String LINEND = "\r\n";
    //设置字符集
    private static final String CHARSET = "UTF-8";
}

/*
 * Runs log-file work on one background HandlerThread so callers do not touch the file on their own
 * thread. SendMessage turns a MessageType and a payload into a Message. MsgHandler decodes it on
 * the looper thread and calls LogFileManager to append, to upload and then delete, or to delete.
 * One looper handles these messages one at a time in send order, so these file operations do not
 * overlap each other.
 */
package com.talveza.android_sdk_log;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class ThreadManager {
    private static final String TAG = "JCH_LOG";
    private static ThreadManager sInstance;
    private Context mContext;
    private HandlerThread mHandlerThread;
    // 后台线程上处理日志消息
    private volatile static MsgHandler mHandler = null;
    private volatile Looper mLooper;
    /**
     * The thread is started before its looper is requested, because getLooper blocks until the
     * running thread has prepared it. Each construction also replaces the shared static mHandler.
     */
    public ThreadManager(Context context){
        this.mContext = context.getApplicationContext();
        mHandlerThread = new HandlerThread(TAG+":HandlerThread");
        mHandlerThread.start();
        mLooper = mHandlerThread.getLooper();
        mHandler = new MsgHandler(mLooper);
    }
    /**
     * Synchronized lazy singleton; only the first context passed in is used.
     */
    public static synchronized ThreadManager getInstance(Context context){
        if (sInstance == null) {
            sInstance = new ThreadManager(context);
        }
        return sInstance;
    }
    // 发送消息函数
    public void SendMessage(MessageType msgType,Object obj) {
        // obtainMessage takes a pooled Message already targeted at mHandler; what carries the
        // enum's status, so UpLoad gives 1.
        Message msg = mHandler.obtainMessage();
        msg.what = msgType.getStatus();
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }
    private class MsgHandler extends Handler {
        public MsgHandler(Looper mLooper) {
            super(mLooper);
        }
        @Override
        public void handleMessage(Message msg){
            // Maps what back through values(), so each status must equal its constant's position:
            // 0 is Log, 1 is UpLoad, 2 is DeleteLog. A number outside 0..2 throws here.
            switch (MessageType.values()[msg.what]) {
                //写logs信息到缓存文件中
                case Log:{
                    String content = msg.obj.toString();
                    LogFileManager manager = LogFileManager.getInstance(mContext);
                    manager.saveLogFileToInternal(content);
                    break;
                }
                case UpLoad:{//读取文件中的logs并上传
                    try{
                        LogFileManager manager = LogFileManager.getInstance(mContext);
                        String logs =manager.getUploadLogString();
                        // When the log is empty or the file is missing, the upload ends early and
                        // nothing is sent or deleted.
                        if(logs == null || logs.isEmpty()){
                            LogHelper.Log("UpLoad failed! logFile not exists");
                            return;
                        }
                        // The delete runs after uploadFile returns, whatever result it returns. It
                        // is skipped only if uploadFile throws, so the log survives a thrown
                        // failure.
                        String result = HttpManager.uploadFile((HttpParameters)msg.obj,logs);
                        //删除log缓存文件中的数据
                        manager.deleteUploadLogFile();
                        LogHelper.Log("result:"+result);
                    }
                    catch (Exception ex){
                        LogHelper.Log("UpLoad Exception:"+ex.toString());
                    }
                    break;
                }
                case DeleteLog:{
                    LogFileManager manager = LogFileManager.getInstance(mContext);
                    manager.deleteUploadLogFile();
                    break;
                }
                default:
                    break;
            }
        }
    }

    public enum MessageType {
        Log(0),                     // 把缓存中的log数据包存入文件
        UpLoad(1),                  // 把文件中的log数据包读到内存中，然后上传
        DeleteLog(2);               // 删除log文件

        private Integer status;
        private MessageType(int status) {
            this.status = status;
        }

        public Integer getStatus() {
            return status;
        }
    }
}

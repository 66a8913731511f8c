package com.talveza.android_sdk_log;

public class HttpManager {
    private static final String CHARSET = "UTF-8";
    private static final String LINEND = "\r\n";
    private static final int SET_CONNECTION_TIMEOUT = 5000;
    private final static int SET_SOCKET_TIMEOUT = 20000;
    
    public static String uploadFile(HttpParameters params,String logStr) {
    	return "ok";
    }
}

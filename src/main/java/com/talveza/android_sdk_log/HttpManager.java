/*
 * Sends one log upload as a single HTTP POST: the body comes from HttpParameters.getUpLoadBytes,
 * and the reply body is read in full and decoded as UTF-8. The connection is disconnected on every
 * path, including when an exception escapes.
 */
package com.talveza.android_sdk_log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpManager {
    private static final String CHARSET = "UTF-8";
    private static final String LINEND = "\r\n";
    /**
     * Timeouts in milliseconds: 5 seconds to connect and 20 seconds for each read.
     */
    private static final int SET_CONNECTION_TIMEOUT = 5000;
    private final static int SET_SOCKET_TIMEOUT = 20000;
    
    /**
     * POSTs the 100-byte header and the log to the url and returns the server's answer. A network
     * or HTTP failure throws, so the caller keeps the log file.
     */
    public static String uploadFile(HttpParameters params,String logStr) throws IOException {
    	HttpURLConnection conn = (HttpURLConnection) new URL(params.getmUrl()).openConnection();
    	try {
    		conn.setConnectTimeout(SET_CONNECTION_TIMEOUT);
    		conn.setReadTimeout(SET_SOCKET_TIMEOUT);
    		// Must be set before getOutputStream, otherwise the connection refuses to send a
    		// request body.
    		conn.setDoOutput(true);
    		conn.setRequestMethod("POST");
    		conn.setRequestProperty("Charset", CHARSET);
    		conn.setRequestProperty("Content-Type", "application/octet-stream");
    		OutputStream out = conn.getOutputStream();
    		out.write(params.getUpLoadBytes(logStr));
    		out.close();

    		// Reading the status sends the request if it has not gone out yet; any status other
    		// than 200 becomes an IOException.
    		int code = conn.getResponseCode();
    		if (code != HttpURLConnection.HTTP_OK) {
    			throw new IOException("upload failed, HTTP " + code);
    		}
    		InputStream in = conn.getInputStream();
    		ByteArrayOutputStream answer = new ByteArrayOutputStream();
    		byte[] buffer = new byte[1024];
    		int count;
    		while ((count = in.read(buffer)) != -1) {
    			answer.write(buffer, 0, count);
    		}
    		in.close();
    		return answer.toString(CHARSET);
    	} finally {
    		conn.disconnect();
    	}
    }
}

/*
 * Holds the target url and uid for one upload and builds the request body: a 100-byte header
 * followed by the log text.
 */
package com.talveza.android_sdk_log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class HttpParameters {
	private String mUrl; 
	private String Uid;

	
	public HttpParameters(String url, String uid){
		mUrl = url;
		Uid = uid;
	}
	
	public String getmUrl() {
		return mUrl;
	}

	public String getUid() {
		return Uid;
	}


	/**
	 * 异常的情况下返回的uid和"#"符号会有问题
	 */
	public byte[] getUpLoadBytes(String data) {
		
		// Example: a header JSON of 40 bytes is followed by 60 '#' bytes, so the body is 100 bytes
		// plus the data's bytes. JSON longer than 100 bytes throws an index exception, which the
		// catch logs, and only the header array is returned.
		int headLength = 100;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] headBytes = new byte[headLength];
		byte[] sendData = headBytes;
		
		JSONObject tempJsonObject = new JSONObject();
		try
		{	
			tempJsonObject.put("uid", Uid);
			tempJsonObject.put("logFileName", LogFileManager.logFileName);
			
		    byte[] bytesBase = tempJsonObject.toString().getBytes();  
		    for (int i = 0; i < bytesBase.length; i++) {
		    	headBytes[i] = bytesBase[i];
			}
		    
		    for (int i = bytesBase.length; i < headLength; i++) {
		    	headBytes[i] = '#';
			}
		    
			out.write(headBytes);
			
			out.write(data.getBytes());
			sendData = out.toByteArray();
		}
		catch(Exception e)
		{
			LogHelper.Log("getUpLoadBytes Exception:" + e.toString());
		}
		finally
		{
			try {
				out.close();
			} catch (IOException e) {
				LogHelper.Log(e.toString());
			}
		}
		
		return sendData;
	}
}

/*
 * Callback with one method taking an integer type and a string content.
 */
package com.talveza.android_sdk_core;

public interface SDKBoardcastListener {

	void receiveProcess(int type, String content);
}

/*
 * Five no-argument actions: login, pay, exit, logout and putting account data.
 */
package com.talveza.android_sdk_core;

public interface IActivityMethod {
	void tryLogin();  
	void tryPay();  
	void tryExit();
	void tryLogout();
	void tryPutAcctData();
}

/*
 * Defines integer ids for the supported platform variants and maps each id, through
 * PlatformClassNameDic, to a fully qualified class name held as a string. Several ids share one
 * class name.
 */
package com.talveza.android_sdk_core;

import java.util.HashMap;

public class Platform 
{
	/**
	 * Ids are not contiguous: this one is -1, the others are small numbers or fall in the 2xxxx
	 * range, with 10003 for IOS_Icc_m.
	 */
	public static final int Android_Youyichunqiu = -1;
	public static final int Android_YouyichunqiuInternal = 3;
	public static final int Android_Enjoy = 6;
	public static final int Android_Icc_m = 7;
	public static final int Android_Icc_m_64 = 20007;
	public static final int Android_Icc_Sea = 20012;
	public static final int Android_Icc_m_korean_64 = 20008;
	public static final int Android_Icc_m_korean_google_64 = 20015;
	public static final int Android_Icc_m_VT_Shenhe = 20009;
	public static final int Android_Icc_m_VT_64 = 20013;
	public static final int Android_Icc_m_US = 20011;
	public static final int Android_Funtap_Sea = 20030;
	public static final int Android_Icc_m_VT_BD = 20014;
	public static final int Android_Engoy_Global = 20020;
	public static final int Android_ICC_M_LA = 20017;
	public static final int IOS_Icc_m = 10003;
	
	/**
	 * Built with double-brace initialisation, which creates an anonymous HashMap subclass whose
	 * instance initialiser runs the puts below once, when Platform is loaded. Looking up an id
	 * that is not a key returns null.
	 */
	public static final HashMap<Integer, String> PlatformClassNameDic=new HashMap<Integer, String>()
	{
		{
			put(Platform.Android_Youyichunqiu,"com.talveza.android_sdk_platform_melrodor_cn.PlatformMelroDor");
			put(Platform.Android_YouyichunqiuInternal,"com.talveza.android_sdk_platform_melrodor_abroad.PlatformMelroDorAbroad");
			put(Platform.Android_Enjoy,"com.talveza.android_sdk_platform_enjoy.PlatformEnjoy");
			// Eleven ids, this one included, map to this same class name, and IOS_Icc_m is among
			// them.
			put(Platform.Android_Icc_m,"com.talveza.android_sdk_platform_icc_m.PlatformICCAbroad");
			put(Platform.Android_Engoy_Global,"com.talveza.android_sdk_platform_engoy_global.PlatformEngoyGlobal");
			put(Platform.Android_Icc_m_64,"com.talveza.android_sdk_platform_icc_m.PlatformICCAbroad");
			put(Platform.Android_Icc_m_korean_64,"com.talveza.android_sdk_platform_icc_m.PlatformICCAbroad");
			put(Platform.Android_Icc_m_VT_Shenhe,"com.talveza.android_sdk_platform_icc_m.PlatformICCAbroad");
			put(Platform.Android_Icc_m_korean_google_64,"com.talveza.android_sdk_platform_icc_m.PlatformICCAbroad");
			put(Platform.Android_Icc_m_VT_64,"com.talveza.android_sdk_platform_icc_m.PlatformICCAbroad");
			put(Platform.Android_Icc_m_VT_BD,"com.talveza.android_sdk_platform_icc_m.PlatformICCAbroad");
			put(Platform.IOS_Icc_m,"com.talveza.android_sdk_platform_icc_m.PlatformICCAbroad");
			put(Platform.Android_Icc_m_US,"com.talveza.android_sdk_platform_icc_m.PlatformICCAbroad");
			put(Platform.Android_ICC_M_LA,"com.talveza.android_sdk_platform_icc_m.PlatformICCAbroad");
			put(Platform.Android_Icc_Sea,"com.talveza.android_sdk_platform_icc_m.PlatformICCAbroad");
            put(Platform.Android_Funtap_Sea,"com.talveza.android_sdk_platform_funtap.PlaformFuntap");
		}
	};
}

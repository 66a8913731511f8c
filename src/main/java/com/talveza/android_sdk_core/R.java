package com.talveza.android_sdk_core;

public final class R {
	
	private R()
	{
		
	}  
	public static final class string
	{
		public static final int app_name = 0x7f0d0024;

		private string()
		{
			
		}
	}
}

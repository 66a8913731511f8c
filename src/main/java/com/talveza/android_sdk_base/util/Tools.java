/*
 * Parses a query string such as "a=1&b=2" into {a=1, b=2}; pairs that do not split into exactly
 * two parts, such as "a" or "a=b=c", are dropped.
 */
package com.talveza.android_sdk_base.util;

import java.util.HashMap;
import java.util.Map;

public class Tools {

	public static Map<String,String> queryStringToMap (String query)
	{
		Map<String,String> dic = new HashMap<String,String>();
		String [] ary = query.split("&");
		if(ary != null && ary.length > 0)
		{
			for(String s : ary)
			{
				String [] kv = s.split("=");
				 if(kv != null && kv.length == 2)
				 {
					 dic.put(kv[0], kv[1]);
				 }
			}
		}
		
		return dic;
	}
}

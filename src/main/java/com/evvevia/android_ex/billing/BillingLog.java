/*
 * Logging entry points whose bodies are all empty, so no call produces output, although callers
 * still build their strings.
 */
package com.evvevia.android_ex.billing;

//디버깅용 클래스
public class BillingLog
{
	public static void info(String TAG, String log)
	{
	}
	
	public static void debug(String TAG, String log)
	{
	}
	
	public static void warning(String TAG, String log)
	{
	}
	
	public static void error(String TAG, String log)
	{
	}
}

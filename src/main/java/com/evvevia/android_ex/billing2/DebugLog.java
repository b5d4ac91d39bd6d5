/*
 * Logging entry points whose bodies are empty, so calls produce no output.
 */
package com.evvevia.android_ex.billing2;

public class DebugLog {
	public static void logInfo(String tag, String message) {
	}

	public static void logWarning(String tag, String message) {
	}
}

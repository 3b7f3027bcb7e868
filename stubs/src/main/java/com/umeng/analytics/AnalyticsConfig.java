// Stand-in for Umeng analytics' AnalyticsConfig: records nothing.
package com.umeng.analytics;

public class AnalyticsConfig {

	/**
	 * The flag is ignored here, while Umeng's method switches encryption of the sent logs.
	 */
	public static void enableEncrypt(boolean encrypt) {
	}
}

/*
 * Two mutable static fields shared across the app; ServiceTestSupport resets both to zero.
 */
package com.symeza.symeza.cn_nndc_20002.util;

public class StaticUtil {

	//上次更新位置（或提示）的时间，毫秒
	public static long lastTimeForUpdateLocationError = 0;

	public static int update_location_error_sound_played_count = 0;
}

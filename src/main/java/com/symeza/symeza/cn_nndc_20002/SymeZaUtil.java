/*
 * Shares static app state: the debug flag, the signed-in user, and an ordered list of push server
 * addresses walked by an index.
 */
package com.symeza.symeza.cn_nndc_20002;

import com.symeza.symeza.cn_nndc_20002.model.UserModel;

public class SymeZaUtil {

	public static boolean isDebug = false;

	//当前登录的用户，未登录时为null
	public static UserModel userModel = null;

	//push服务器地址列表（设置），默认为本机的push服务器
	private static String[] socketUrls = { "http://127.0.0.1:9092" };

	private static int socketUrlIndex = 0;

	//当前使用的push服务器地址
	public static String socketUrl = socketUrls[0];

	public static void setSocketUrls(String... urls) {
		socketUrls = urls;
		socketUrlIndex = 0;
		// An empty array throws ArrayIndexOutOfBoundsException here when urls[0] is read.
		socketUrl = urls[0];
	}

	public static boolean couldChangeSocketUrl() {
		return socketUrlIndex < socketUrls.length - 1;
	}

	public static void changeSocketUrl() {
		if (couldChangeSocketUrl()) {
			// With two addresses, the index moves from 0 to 1 once; later calls keep the last
			// address.
			socketUrl = socketUrls[++socketUrlIndex];
		}
	}

	public static double stringToDouble(String s) {
		return Double.parseDouble(s);
	}
}

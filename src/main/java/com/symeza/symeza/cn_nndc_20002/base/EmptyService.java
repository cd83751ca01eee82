/*
 * Binding is refused because onBind returns null; nothing else is overridden.
 */
package com.symeza.symeza.cn_nndc_20002.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

//不做任何事情的Service，通知点击后不打开任何界面时使用
public class EmptyService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

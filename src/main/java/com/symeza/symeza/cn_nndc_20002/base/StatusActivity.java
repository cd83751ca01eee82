/*
 * Each lifecycle callback calls the superclass first and then reports a status: resume gives
 * front, pause gives background and destroy gives on-progress.
 */
package com.symeza.symeza.cn_nndc_20002.base;

import android.app.Activity;

import com.symeza.symeza.cn_nndc_20002.websocket.CoreService;

//记录界面状态（CONTENT_STATUS），CoreService据此决定通知的处理方式
public abstract class StatusActivity extends Activity {

	protected abstract void setContentStatus(int status);

	@Override
	protected void onResume() {
		super.onResume();
		setContentStatus(CoreService.STATUS_FRONT);
	}

	@Override
	protected void onPause() {
		super.onPause();
		setContentStatus(CoreService.STATUS_BACKGROUND);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setContentStatus(CoreService.STATUS_ON_PROGRESS);
	}
}

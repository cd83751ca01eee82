/*
 * Launcher activity that, when created, starts CoreService and does nothing else; it sets no
 * content view.
 */
package com.symeza.symeza.cn_nndc_20002;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.symeza.symeza.cn_nndc_20002.websocket.CoreService;

public class SymeZa extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, CoreService.class));
	}
}

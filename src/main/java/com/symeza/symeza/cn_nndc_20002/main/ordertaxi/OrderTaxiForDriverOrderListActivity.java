/*
 * Keeps its latest lifecycle status in a static field that can be read without an instance,
 * starting from on-progress.
 */
package com.symeza.symeza.cn_nndc_20002.main.ordertaxi;

import com.symeza.symeza.cn_nndc_20002.base.StatusActivity;
import com.symeza.symeza.cn_nndc_20002.websocket.CoreService;

public class OrderTaxiForDriverOrderListActivity extends StatusActivity {

	public static int CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;

	@Override
	protected void setContentStatus(int status) {
		CONTENT_STATUS = status;
	}
}

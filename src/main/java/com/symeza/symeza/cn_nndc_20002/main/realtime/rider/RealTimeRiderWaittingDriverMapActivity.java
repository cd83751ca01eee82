/*
 * An empty activity without status tracking.
 */
package com.symeza.symeza.cn_nndc_20002.main.realtime.rider;

import android.app.Activity;

public class RealTimeRiderWaittingDriverMapActivity extends Activity {
}

/*
 * An empty activity with no behaviour beyond Activity.
 */
package com.symeza.symeza.cn_nndc_20002.main.taxi.realtime;

import android.app.Activity;

public class RealTimeTaxiNewDispatchActivity extends Activity {
}

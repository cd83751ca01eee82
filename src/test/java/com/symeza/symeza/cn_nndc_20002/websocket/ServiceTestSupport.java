package com.symeza.symeza.cn_nndc_20002.websocket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.symeza.symeza.cn_nndc_20002.SymeZaUtil;
import com.symeza.symeza.cn_nndc_20002.main.Content;
import com.symeza.symeza.cn_nndc_20002.main.ordertaxi.AppointCallCarActivity;
import com.symeza.symeza.cn_nndc_20002.main.ordertaxi.OrderTaxiForDriverOrderListActivity;
import com.symeza.symeza.cn_nndc_20002.main.realtime.rider.RealTimeRiderWaitingGrabedMapActivity;
import com.symeza.symeza.cn_nndc_20002.util.StaticUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Puts CoreService's static state back to a known start, and small waits for the tests. */
final class ServiceTestSupport {

	private ServiceTestSupport() {
	}

	static void reset() throws Exception {
		if (CoreService.socketStatic != null)
			CoreService.socketStatic.disconnect();
		CoreService.socketStatic = null;
		CoreService.isLogining = false;
		CoreService.isLogined = false;
		CoreService.CoreServiceIsAlive = false;
		for (String name : new String[] { "last_sound_play_time", "last_get_arround_person_time",
				"last_get_order_taxi_time" }) {
			java.lang.reflect.Field f = CoreService.class.getDeclaredField(name);
			f.setAccessible(true);
			f.setLong(null, 0);
		}
		SymeZaUtil.userModel = null;
		SymeZaUtil.setSocketUrls("http://127.0.0.1:" + freePort());
		StaticUtil.lastTimeForUpdateLocationError = 0;
		StaticUtil.update_location_error_sound_played_count = 0;
		Content.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
		AppointCallCarActivity.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
		OrderTaxiForDriverOrderListActivity.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
		RealTimeRiderWaitingGrabedMapActivity.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	static Notification notification(int id) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	static List<Intent> broadcasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	static boolean broadcast(String action) {
		for (Intent i : broadcasts())
			if (("com.symeza.symeza.cn_nndc_20002." + action).equals(i.getAction()))
				return true;
		return false;
	}
}

/*
 * Restores the CoreService, SymeZaUtil, StaticUtil and screen-status statics to a known start
 * before each test. It also offers helpers that read what Robolectric recorded and that poll for
 * results arriving on other threads. Private timestamp fields are reached by reflection.
 */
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Puts CoreService's static state back to a known start, and small waits for the tests. */
final class ServiceTestSupport {

	private ServiceTestSupport() {
	}

	static void reset() throws Exception {
		// A socket left over from the previous test is disconnected before the reference is
		// dropped.
		if (CoreService.socketStatic != null)
			CoreService.socketStatic.disconnect();
		CoreService.socketStatic = null;
		CoreService.isLogining = false;
		CoreService.isLogined = false;
		CoreService.CoreServiceIsAlive = false;
		for (String name : new String[] { "last_sound_play_time", "last_get_arround_person_time",
				"last_get_order_taxi_time" })
			resetTime(name);
		SymeZaUtil.userModel = null;
		// The address is a just-freed port with nothing listening, so no test talks to a server it
		// did not start.
		SymeZaUtil.setSocketUrls("http://127.0.0.1:" + freePort());
		StaticUtil.lastTimeForUpdateLocationError = 0;
		StaticUtil.update_location_error_sound_played_count = 0;
		Content.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
		AppointCallCarActivity.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
		OrderTaxiForDriverOrderListActivity.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
		RealTimeRiderWaitingGrabedMapActivity.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
	}

	/** Sets one of CoreService's private "last time" fields back to 0, as if long ago. */
	static void resetTime(String name) throws Exception {
		// getDeclaredField finds private fields and a wrong name throws NoSuchFieldException;
		// setLong with a null target works because the field is static.
		java.lang.reflect.Field f = CoreService.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setLong(null, 0);
	}

	static int freePort() throws IOException {
		// Port 0 asks the OS for any free port; the socket closes on return, so the port is free
		// but not reserved.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before any sleep, so one that is already true returns at once;
		// otherwise it is rechecked every 20 ms until 10 s have passed.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	static Notification notification(int id) {
		// Returns null when no notification with that id is on record.
		return shadowOf(notifications()).getNotification(id);
	}

	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The actions broadcast so far, without the app's package prefix. */
	static List<String> actions() {
		List<String> out = new ArrayList<>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			out.add(i.getAction().replace("com.symeza.symeza.cn_nndc_20002.", ""));
		return out;
	}

	static Intent lastBroadcast() {
		List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// An empty broadcast list throws IndexOutOfBoundsException here.
		return all.get(all.size() - 1);
	}

	static boolean broadcast(String action) {
		// Matches a whole stripped action name, not part of one.
		return actions().contains(action);
	}
}

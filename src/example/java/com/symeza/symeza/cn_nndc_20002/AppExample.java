/*
 * Runs the app end to end under Robolectric against a live push server. It reads the signed-in
 * user and the server list from system properties, launches SymeZa, and builds the service that
 * SymeZa asked to start. It then polls for a set time, printing new broadcasts and started
 * activities, while a NotificationManager shadow prints each notification and the Robolectric log
 * goes to standard output.
 */
package com.symeza.symeza.cn_nndc_20002;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.symeza.symeza.cn_nndc_20002.model.UserModel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Runs the app with Robolectric standing in for Android (not a test; run it by name):
 * mvn -q test -Dtest=AppExample -Dsymeza.urls=http://127.0.0.1:9092 -Dsymeza.key=KEY
 *     -Dsymeza.userType=2 -Dsymeza.seconds=120
 * It signs the user in as the login screen would, launches SymeZa, starts the service that
 * SymeZa asked for, and prints each notification, broadcast and started activity, and the log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppExample.PrintingNotificationManager.class)
public class AppExample {

	@Implements(NotificationManager.class)
	public static class PrintingNotificationManager extends ShadowNotificationManager {
		@Override
		@Implementation
		protected void notify(String tag, int id, Notification n) {
			System.out.println("NOTIFICATION " + id + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			// Calling super keeps the notification recorded, so lookups by id still find it after
			// it is printed.
			super.notify(tag, id, n);
		}
	}

	/**
	 * Renders each extra as " key=value", so an intent carrying requirementID R7 yields "
	 * requirementID=R7"; with no extras nothing is appended.
	 */
	private static String extras(Intent intent) {
		StringBuilder sb = new StringBuilder();
		Bundle b = intent.getExtras();
		if (b != null)
			for (String k : b.keySet())
				sb.append(' ').append(k).append('=').append(b.get(k));
		return sb.toString();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		SymeZaUtil.isDebug = true;
		// A comma-separated property gives several addresses to try in order; without the
		// property, the current default address is kept.
		SymeZaUtil.setSocketUrls(System.getProperty("symeza.urls", SymeZaUtil.socketUrl).split(","));
		SymeZaUtil.userModel = new UserModel(System.getProperty("symeza.key"), Integer.getInteger("symeza.userType", 1));

		SymeZa launcher = Robolectric.setupActivity(SymeZa.class);
		Intent start = shadowOf(launcher).getNextStartedService();
		// The service class comes from the intent SymeZa requested, not from a name written here;
		// the service is created and then started with start id 1.
		ServiceController<? extends Service> service = Robolectric.buildService(
				(Class<? extends Service>) Class.forName(start.getComponent().getClassName()), start)
				.create().startCommand(0, 1);

		Application app = RuntimeEnvironment.getApplication();
		// The run length is in seconds and defaults to 60, so the loop ends about 60000 ms after
		// this point.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("symeza.seconds", 60);
		int broadcasts = 0;
		while (System.currentTimeMillis() < end) {
			// Runs whatever has been posted to the main looper before the recorded lists are read.
			shadowOf(Looper.getMainLooper()).idle();
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			// The shadow's broadcast list only grows, so the counter remembers how many entries
			// were already printed.
			for (; broadcasts < sent.size(); broadcasts++)
				System.out.println("BROADCAST " + sent.get(broadcasts).getAction() + extras(sent.get(broadcasts)));
			// Started activities are popped one at a time until none remain.
			for (Intent a; (a = shadowOf(app).getNextStartedActivity()) != null; )
				System.out.println("ACTIVITY " + a.getComponent().getClassName() + extras(a));
			Thread.sleep(100);
		}
		service.destroy();
	}
}

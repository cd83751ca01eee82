/*
 * Exercises CoreService without a socket. The service is created but not started, and JSON texts
 * are handed to it under event names such as push, UUL_CB and loginCallBack. Each test then
 * inspects what Robolectric recorded: notifications by id and the class their click opens,
 * broadcast actions, started activities, vibration, wake locks, the keyguard and the sounds that
 * media players start. Static screen-status fields decide where a notification leads, and private
 * last-time fields gate repeated sounds and refreshes, so the tests set or clear these fields
 * directly.
 */
package com.symeza.symeza.cn_nndc_20002.websocket;

import static com.symeza.symeza.cn_nndc_20002.websocket.ServiceTestSupport.*;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.Vibrator;

import com.symeza.symeza.cn_nndc_20002.R;
import com.symeza.symeza.cn_nndc_20002.SymeZa;
import com.symeza.symeza.cn_nndc_20002.SymeZaUtil;
import com.symeza.symeza.cn_nndc_20002.base.EmptyService;
import com.symeza.symeza.cn_nndc_20002.main.Content;
import com.symeza.symeza.cn_nndc_20002.main.realtime.rider.RealTimeRiderRateForDriverActivity;
import com.symeza.symeza.cn_nndc_20002.main.realtime.rider.RealTimeRiderWaitingGrabedMapActivity;
import com.symeza.symeza.cn_nndc_20002.main.realtime.rider.RealTimeRiderWaittingDriverMapActivity;
import com.symeza.symeza.cn_nndc_20002.main.taxi.realtime.RealTimeTaxiNewDispatchActivity;
import com.symeza.symeza.cn_nndc_20002.model.UserModel;
import com.symeza.symeza.cn_nndc_20002.util.StaticUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/** CoreService's jobs that need no socket: what it does with each pushed text. */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {

	private ServiceController<CoreService> controller;
	private CoreService service;
	/**
	 * Every MediaPlayer created during a test, captured by the create listener so that playing()
	 * can scan them.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Clears static state left by the previous test before this service exists.
		reset();
		// Any data source gets a 500 ms duration and no preparation delay, so the players the
		// service makes have media info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		controller = Robolectric.buildService(CoreService.class).create();
		service = controller.get();
		// The user is set only after create, so creation sees no signed-in user;
		// connectsOnlyWithASignedInKey relies on this to find no socket.
		SymeZaUtil.userModel = new UserModel("key1", 1);
	}

	@After
	public void tearDown() {
		// bindsAndEnds destroys the service itself, so destroy is skipped once the alive flag is
		// false.
		if (CoreService.CoreServiceIsAlive)
			controller.destroy();
	}

	/** Pushes one item {type, msg: type, extra fields} as the socket would, after clearing what was posted. */
	private void push(String type, String fields) {
		// Clearing first lets assertPosted count exactly one notification and lets actions() list
		// only this push's broadcasts. For example, push("NEW_RESERVE", "") sends
		// [{"type":"NEW_RESERVE","msg":"NEW_RESERVE"}], and any extra fields must begin with a
		// comma.
		notifications().cancelAll();
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		service.on("push", null, "[{\"type\":\"" + type + "\",\"msg\":\"" + type + "\"" + fields + "}]");
	}

	private static String target(PendingIntent p) {
		// A null pending intent maps to null; otherwise the result is the class name that the
		// saved intent targets.
		return p == null ? null : shadowOf(p).getSavedIntent().getComponent().getClassName();
	}

	/** The one notification posted has this id, and opens this class. */
	private static void assertPosted(int id, Class<?> opens) {
		assertEquals(1, shadowOf(notifications()).size());
		assertNotNull("notification " + id, notification(id));
		// Passing null for opens asserts that the notification has no content intent.
		assertEquals(opens == null ? null : opens.getName(), target(notification(id).contentIntent));
	}

	@Test
	public void bindsAndEnds() {
		assertTrue(CoreService.CoreServiceIsAlive);
		assertEquals(R.drawable.icon_notification, service.notification.icon);
		assertNotNull(service.getResources().getDrawable(R.drawable.icon_notification, null));
		// bind() runs the binding lifecycle, and onBind is then called again directly to get the
		// binder object to compare.
		CoreService.CoreServiceBinder binder = (CoreService.CoreServiceBinder) controller.bind().get().onBind(new Intent());
		assertSame(service, binder.getService());
		controller.destroy();
		assertFalse(CoreService.CoreServiceIsAlive);
	}

	@Test
	public void launcherStartsTheService() {
		SymeZa launcher = Robolectric.setupActivity(SymeZa.class);
		assertEquals(CoreService.class.getName(), shadowOf(launcher).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void connectsOnlyWithASignedInKey() {
		assertNull(CoreService.socketStatic);
		SymeZaUtil.userModel.setKey("");
		// With a blank key, connectSocket has to leave the socket unset and the logging-in flag
		// false.
		service.connectSocket();
		assertNull(CoreService.socketStatic);
		assertFalse(CoreService.isLogining);
	}

	@Test
	public void rideCallFollowsTheScreenStatus() {
		// Created but not started, the screen still reads on-progress, so the notification leads
		// to the launcher and no broadcast goes out.
		ActivityController<Content> screen = Robolectric.buildActivity(Content.class).create();
		assertEquals(CoreService.STATUS_ON_PROGRESS, Content.CONTENT_STATUS);
		push("NEW_RIDE_CALL", "");
		assertPosted(103, SymeZa.class);
		assertEquals(emptyList(), actions());
		// Vibrator patterns alternate off and on times in ms: wait 100, buzz 1000, wait 200, buzz
		// 1000, wait 300, buzz 1000, for 3600 ms in all.
		assertArrayEquals(new long[] { 100, 1000, 200, 1000, 300, 1000 },
				shadowOf((Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

		// With the screen in front, the click target becomes EmptyService and the open screen is
		// told through the newridecall broadcast.
		screen.start().resume();
		assertEquals(CoreService.STATUS_FRONT, Content.CONTENT_STATUS);
		push("NEW_RIDE_CALL", "");
		assertPosted(103, EmptyService.class);
		assertEquals(asList("newridecall"), actions());

		// With the screen in the background, the click reopens Content itself.
		screen.pause();
		assertEquals(CoreService.STATUS_BACKGROUND, Content.CONTENT_STATUS);
		push("NEW_RIDE_CALL", "");
		assertPosted(103, Content.class);

		// Destroying the screen reports on-progress again, so later notifications lead back to the
		// launcher.
		screen.stop().destroy();
		assertEquals(CoreService.STATUS_ON_PROGRESS, Content.CONTENT_STATUS);
	}

	@Test
	public void realTimeNotificationsFollowTheScreenStatus() throws Exception {
		// Each row gives the push type, its notification id and its front-screen broadcast action.
		String[][] rows = { { "NEW_REAL_TIME_TAXI", "106", "newrealtimetaxi" },
				{ "NEW_REAL_TIME_DRIVER", "105", "newrealtimedriver" }, { "NEW_REAL_TIME_RIDER", "104", "newrealtimerider" } };
		for (String[] row : rows) {
			Content.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
			push(row[0], "");
			assertPosted(Integer.parseInt(row[1]), SymeZa.class);
			Content.CONTENT_STATUS = CoreService.STATUS_BACKGROUND;
			push(row[0], "");
			assertPosted(Integer.parseInt(row[1]), Content.class);
			Content.CONTENT_STATUS = CoreService.STATUS_FRONT;
			push(row[0], "");
			assertPosted(Integer.parseInt(row[1]), EmptyService.class);
			assertEquals(row[0], asList(row[2]), actions());
			//the screen is asked to refresh at most once in 30 s
			push(row[0], "");
			assertEquals(emptyList(), actions());
			// All three types share this one throttle field; clearing it is what lets the next
			// row's front push broadcast again.
			resetTime("last_get_arround_person_time");
		}
	}

	@Test
	public void eachTypeHasItsNotificationAndBroadcast() {
		push("NEW_RESERVE", "");
		assertPosted(100, EmptyService.class);
		assertEquals(asList("ridercreateorder"), actions());
		push("RESERVE_TASK_CREATED", "");
		assertEquals(asList("drivergradorder"), actions());
		// RESERVE_TASK_CREATED is checked only for the presence of notification 107, not for being
		// the only notification posted.
		assertNotNull(notification(107));
		push("RESERVE_TASK_CANCELED", "");
		assertPosted(101, EmptyService.class);
		assertEquals(asList("drivercancelorder"), actions());
		SymeZaUtil.userModel = new UserModel("key1", 2);
		// User type 2 turns the same cancel type into ridercancelorder, while type 1 gave
		// drivercancelorder.
		push("RESERVE_TASK_CANCELED", "");
		assertEquals(asList("ridercancelorder"), actions());
		push("SYSTEM_NOTIFY", "");
		assertPosted(110, EmptyService.class);
		// The msg field becomes the ticker text.
		assertEquals("SYSTEM_NOTIFY", notification(110).tickerText);

		notifications().cancelAll();
		// An item without msg and an empty array are both expected to post nothing.
		service.on("push", null, "[{\"type\":\"NEW_RIDE_CALL\"}]");
		service.on("push", null, "[]");
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void newestItemIsPostedLast() {
		// Both items of one array are posted, and notification 110 takes the first item's msg as
		// its title; android.title is the key behind Notification.EXTRA_TITLE.
		service.on("push", null, "[{\"type\":\"SYSTEM_NOTIFY\",\"msg\":\"new\"},{\"type\":\"NEW_RESERVE\",\"msg\":\"old\"}]");
		assertNotNull(notification(100));
		assertEquals("new", notification(110).extras.getCharSequence("android.title").toString());
	}

	@Test
	public void realTimeTaskEvents() {
		// DELIVERY_TASK_ACCEPTED follows this screen's status: in the background the click opens
		// the screen, and in front it opens EmptyService.
		RealTimeRiderWaitingGrabedMapActivity.CONTENT_STATUS = CoreService.STATUS_BACKGROUND;
		push("DELIVERY_TASK_ACCEPTED", "");
		assertPosted(108, RealTimeRiderWaitingGrabedMapActivity.class);
		assertEquals(asList("delivery_task_accepted"), actions());
		RealTimeRiderWaitingGrabedMapActivity.CONTENT_STATUS = CoreService.STATUS_FRONT;
		push("DELIVERY_TASK_ACCEPTED", "");
		assertPosted(108, EmptyService.class);

		// associateID is forwarded as the broadcast's requirementID extra.
		push("DELIVERY_TASK_ROBBED", ",\"associateID\":\"R7\"");
		assertEquals(asList("newdispatchgrabedbyother"), actions());
		assertEquals("R7", lastBroadcast().getStringExtra("requirementID"));

		UserModel user = SymeZaUtil.userModel;
		push("TASK_FINISHED", ",\"associateID\":\"T1\"");
		assertPosted(108, RealTimeRiderRateForDriverActivity.class);
		assertEquals(asList("v2_task_finished"), actions());
		// TASK_FINISHED stores task ID T1 taken from associateID, with type 1 and status 5.
		assertEquals(asList("T1", "1", "5"), asList(user.getV2TaskID(), user.getV2TaskType(), user.getV2TaskStatus()));

		push("TASK_CANCELED", "");
		assertPosted(108, EmptyService.class);
		assertEquals(asList("v2_task_canceled"), actions());
		// TASK_CANCELED clears the three task fields but keeps the same user object and its key.
		assertEquals(asList(null, null, null), asList(user.getV2TaskID(), user.getV2TaskType(), user.getV2TaskStatus()));
		assertSame(user, SymeZaUtil.userModel);
		assertEquals("key1", user.getKey());

		push("TASK_ARRIVED_START_POINT", "");
		assertPosted(108, RealTimeRiderWaittingDriverMapActivity.class);
		assertEquals(asList("v2_task_arrived_start_point"), actions());
		push("TASK_STARTED", "");
		assertPosted(108, RealTimeRiderWaittingDriverMapActivity.class);
		assertEquals(asList("v2_task_start"), actions());
		// The status string becomes 1 on TASK_STARTED and 0 on TASK_RESUME_WAITING_RIDER.
		assertEquals("1", user.getV2TaskStatus());
		push("TASK_RESUME_WAITING_RIDER", "");
		assertEquals(asList("v2_task_resume"), actions());
		assertEquals("0", user.getV2TaskStatus());
		user.setV2TaskStatus("1");
		// With status 1, NEW_EVENT is expected to broadcast v2_task_resume before new_event and to
		// set the status back to 0.
		push("NEW_EVENT", "");
		assertPosted(109, EmptyService.class);
		assertEquals(asList("v2_task_resume", "new_event"), actions());
		assertEquals("0", user.getV2TaskStatus());
	}

	/**
	 * A full NEW_DELIVERY_TASK item without tip, which each test completes; commission is empty
	 * here and reaches the opened screen as 0.
	 */
	private static final String ORDER = "\"type\":\"NEW_DELIVERY_TASK\",\"amount\":\"30\",\"deliveryTaskID\":\"D1\","
			+ "\"requirementID\":\"R1\",\"fromAddress\":\"A\",\"toAddress\":\"B\",\"currency\":\"CNY\",\"latitude\":\"22.8\","
			+ "\"longitude\":\"108.3\",\"commission\":\"\",\"avgRiderStar\":\"4.5\",\"callTaxiRate\":\"0.75\"";

	@Test
	public void newDispatchOpensTheOrder() {
		// With an empty tip, the order opens no screen.
		service.on("push", null, "[{" + ORDER + ",\"tip\":\"\"}]");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		service.on("push", null, "[{" + ORDER + ",\"tip\":\"5\"}]");
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RealTimeTaxiNewDispatchActivity.class.getName(), open.getComponent().getClassName());
		// From avgRiderStar 4.5 the screen receives credit 9, and from callTaxiRate 0.75 it
		// receives callsuccess 75.
		assertEquals(9, open.getIntExtra("credit", -1));
		assertEquals(75, open.getIntExtra("callsuccess", -1));
		assertEquals("0", open.getStringExtra("commission"));
		// Two address keys are renamed: fromAddress becomes fromaddress and toAddress becomes
		// gotoaddress.
		assertEquals(asList("30", "D1", "R1", "A", "B", "5", "CNY", "22.8", "108.3"),
				asList(open.getStringExtra("amount"), open.getStringExtra("deliveryTaskID"), open.getStringExtra("requirementID"),
						open.getStringExtra("fromaddress"), open.getStringExtra("gotoaddress"), open.getStringExtra("tip"),
						open.getStringExtra("currency"), open.getStringExtra("latitude"), open.getStringExtra("longitude")));
		// A dispatch opens its screen directly and posts no notification.
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void screenAndLockScreenAreGivenBack() throws Exception {
		KeyguardManager keyguard = (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);
		ShadowKeyguardManager.ShadowKeyguardLock lockScreen = Shadow.extract(keyguard.newKeyguardLock("test"));
		push("SYSTEM_NOTIFY", "");
		// After a system notice, the latest wake lock is already released and the keyguard stays
		// enabled.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(lockScreen.isEnabled());

		service.on("push", null, "[{" + ORDER + ",\"tip\":\"5\"}]");
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		service.on("push", null, "[{" + ORDER + ",\"tip\":\"5\"}]");
		PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
		// Two dispatches in a row each hold their own wake lock, and the keyguard is turned off.
		assertTrue(first.isHeld() && second.isHeld());
		assertFalse(lockScreen.isEnabled());
		//both are let go 10 s later
		Thread.sleep(10000);
		// After the 10 s sleep, the test allows up to 10 s more for both releases.
		waitFor(() -> !first.isHeld() && !second.isHeld());
		assertTrue(lockScreen.isEnabled());
	}

	/** The sound that is playing, as a raw resource id, or 0 for none. */
	private int playing() {
		// Only the first started player counts, so quiet() has to stop earlier sounds for this to
		// name the newest one.
		for (MediaPlayer p : players)
			if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED)
				return shadowOf(p).getSourceResId();
		return 0;
	}

	private void quiet() {
		// Pauses each playing player so that the next playing() call sees only a sound started
		// afterwards.
		for (MediaPlayer p : players)
			if (p.isPlaying())
				p.pause();
	}

	@Test
	public void soundsByTypeGapSilenceAndSetting() throws Exception {
		AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		// With this setting stored as voice, NEW_RESERVE plays nothing.
		service.getSharedPreferences("systemsettingvoicefile", Context.MODE_PRIVATE).edit()
				.putString("systemsettingvoicekey", "voice").commit();
		push("NEW_RESERVE", "");
		assertEquals(0, playing());
		service.getSharedPreferences("systemsettingvoicefile", Context.MODE_PRIVATE).edit().clear().commit();
		// With the setting cleared but the ringer silent, neither a reservation nor a dispatch
		// plays a sound.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		push("NEW_RESERVE", "");
		service.on("push", null, "[{" + ORDER + ",\"tip\":\"5\"}]");
		assertEquals(0, playing());
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

		// Each row holds the push type, the user type and the expected sound id; the user type
		// decides between rider and driver sounds for the same push type.
		Object[][] rows = { { "NEW_RIDE_CALL", 2, R.raw.real_tim_rider_call }, { "NEW_RIDE_CALL", 1, R.raw.real_tim_driver_call },
				{ "NEW_REAL_TIME_DRIVER", 1, R.raw.real_time_new_driver }, { "NEW_REAL_TIME_TAXI", 1, R.raw.real_time_new_taxi },
				{ "NEW_REAL_TIME_RIDER", 1, R.raw.real_time_new_rider }, { "NEW_RESERVE", 1, R.raw.new_reserve },
				{ "RESERVE_TASK_CREATED", 1, R.raw.driver_grab_order }, { "RESERVE_TASK_CANCELED", 2, R.raw.rider_cancel_order },
				{ "RESERVE_TASK_CANCELED", 1, R.raw.driver_cancel_order }, { "TASK_CANCELED", 1, R.raw.v2_real_time_cancel } };
		for (Object[] row : rows) {
			// Clearing the last sound time before each row removes the gap check, so every row can
			// play.
			resetTime("last_sound_play_time");
			SymeZaUtil.userModel = new UserModel("key1", (Integer) row[1]);
			quiet();
			push((String) row[0], "");
			assertEquals(row[0] + " " + row[1], row[2], playing());
		}
		//none again within 30 s
		quiet();
		push("NEW_REAL_TIME_TAXI", "");
		assertEquals(0, playing());

		// A dispatch is expected to play despite the gap and to raise this shared counter by one,
		// for example from 0 to 1.
		int count = StaticUtil.update_location_error_sound_played_count;
		service.on("push", null, "[{" + ORDER + ",\"tip\":\"5\"}]");
		assertEquals(R.raw.v2_new_dispatch_sound, playing());
		assertEquals(count + 1, StaticUtil.update_location_error_sound_played_count);
		//a new dispatch while its sound plays starts the sound again
		for (MediaPlayer p : players)
			shadowOf(p).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// With the players set to EMULATE, calls made in the wrong state behave as on a real
		// player, and a dispatch sent while its sound is still started has to leave that sound
		// playing.
		service.on("push", null, "[{" + ORDER + ",\"tip\":\"5\"}]");
		assertEquals(R.raw.v2_new_dispatch_sound, playing());
	}

	@Test
	public void locationAnswers() {
		UserModel user = SymeZaUtil.userModel;
		user.setMyLatitude(22.8);
		user.setMyLongitude(108.3);
		// Message 1 copies the current coordinates into the old pair and stamps
		// lastTimeForUpdateLocationError with the current time, checked to within 5000 ms.
		service.on("UUL_CB", null, "{\"message\":\"1\"}");
		assertEquals(22.8, user.getMyOldLatitude(), 0);
		assertEquals(108.3, user.getMyOldLongitude(), 0);
		assertTrue(System.currentTimeMillis() - StaticUtil.lastTimeForUpdateLocationError < 5000);

		for (String answer : new String[] { "mobileapp.user.unlogon", "global.key.invalid" }) {
			user.setKey("key1");
			shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
			// These answers arrive under the msg key, and each one empties the key and broadcasts
			// socket_logout while the user object stays.
			service.on("UUL_CB", null, "{\"msg\":\"" + answer + "\"}");
			assertEquals("", user.getKey());
			assertEquals(asList("socket_logout"), actions());
		}
	}

	@Test
	public void loginRefusedSignsOut() {
		for (String answer : new String[] { "mobileapp.user.unlogon", "global.key.invalid" }) {
			UserModel user = SymeZaUtil.userModel = new UserModel("key1", 1);
			shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
			// Through loginCallBack the same answers also drop the user: SymeZaUtil.userModel
			// becomes null after the old object's key is emptied.
			service.on("loginCallBack", null, "{\"message\":\"" + answer + "\"}");
			assertEquals("", user.getKey());
			assertNull(SymeZaUtil.userModel);
			assertEquals(asList("socket_logout"), actions());
		}
	}
}

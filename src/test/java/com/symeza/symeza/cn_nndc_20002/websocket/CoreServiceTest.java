package com.symeza.symeza.cn_nndc_20002.websocket;

import static com.symeza.symeza.cn_nndc_20002.websocket.ServiceTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.symeza.symeza.cn_nndc_20002.R;
import com.symeza.symeza.cn_nndc_20002.SymeZa;
import com.symeza.symeza.cn_nndc_20002.SymeZaUtil;
import com.symeza.symeza.cn_nndc_20002.base.EmptyService;
import com.symeza.symeza.cn_nndc_20002.main.Content;
import com.symeza.symeza.cn_nndc_20002.model.UserModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {

	private ServiceController<CoreService> controller;
	private CoreService service;

	@Before
	public void setUp() throws Exception {
		reset();
		controller = Robolectric.buildService(CoreService.class).create();
		service = controller.get();
		SymeZaUtil.userModel = new UserModel("key1", 1);
	}

	@After
	public void tearDown() {
		if (CoreService.CoreServiceIsAlive)
			controller.destroy();
	}

	private static String target(PendingIntent p) {
		return p == null ? null : shadowOf(p).getSavedIntent().getComponent().getClassName();
	}

	@Test
	public void bindsAndEnds() {
		assertTrue(CoreService.CoreServiceIsAlive);
		assertEquals(R.drawable.icon_notification, service.notification.icon);
		assertNotNull(service.getResources().getDrawable(R.drawable.icon_notification, null));
		CoreService.CoreServiceBinder binder = (CoreService.CoreServiceBinder) controller.bind().get().onBind(new Intent());
		assertSame(service, binder.getService());
		controller.destroy();
		assertFalse(CoreService.CoreServiceIsAlive);
	}

	@Test
	public void rideCallFollowsTheScreenStatus() {
		String push = "[{\"type\":\"NEW_RIDE_CALL\",\"msg\":\"call\"}]";
		ActivityController<Content> screen = Robolectric.buildActivity(Content.class).create();
		assertEquals(CoreService.STATUS_ON_PROGRESS, Content.CONTENT_STATUS);
		service.on("push", null, push);
		assertEquals(SymeZa.class.getName(), target(notification(103).contentIntent));

		screen.start().resume();
		assertEquals(CoreService.STATUS_FRONT, Content.CONTENT_STATUS);
		service.on("push", null, push);
		assertEquals(EmptyService.class.getName(), target(notification(103).contentIntent));
		assertTrue(broadcast("newridecall"));

		screen.pause();
		assertEquals(CoreService.STATUS_BACKGROUND, Content.CONTENT_STATUS);
		service.on("push", null, push);
		assertEquals(Content.class.getName(), target(notification(103).contentIntent));

		screen.stop().destroy();
		assertEquals(CoreService.STATUS_ON_PROGRESS, Content.CONTENT_STATUS);
	}
}

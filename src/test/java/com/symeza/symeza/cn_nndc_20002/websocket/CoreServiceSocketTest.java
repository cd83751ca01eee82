/*
 * Runs CoreService against a real PushServer on a free local port that accepts only the key good.
 * The tests check login, pushes, outgoing messages, address fallback, reconnect and sign-out. Each
 * test resets static state, starts a fresh server and points the address list at it, then builds
 * the service for a chosen user. Messages that reach the server are read back from its received
 * queue as text such as login [{key=good, signType=2}].
 */
package com.symeza.symeza.cn_nndc_20002.websocket;

import static com.symeza.symeza.cn_nndc_20002.websocket.ServiceTestSupport.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.symeza.symeza.cn_nndc_20002.SymeZaUtil;
import com.symeza.symeza.cn_nndc_20002.model.UserModel;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import io.socket.SocketIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceSocketTest {

	private PushServer server;
	private String url;
	private ServiceController<CoreService> controller;

	@Before
	public void setUp() throws Exception {
		reset();
		int port = freePort();
		url = "http://127.0.0.1:" + port;
		server = new PushServer(port, Collections.singleton("good"));
		server.start();
		SymeZaUtil.setSocketUrls(url);
	}

	@After
	public void tearDown() {
		// Destroy is skipped when no service was built or the service no longer reports itself
		// alive; the server is stopped either way.
		if (controller != null && CoreService.CoreServiceIsAlive)
			controller.destroy();
		server.stop();
	}

	private CoreService start(String key, int userType) {
		SymeZaUtil.userModel = new UserModel(key, userType);
		controller = Robolectric.buildService(CoreService.class).create();
		return controller.get();
	}

	private String nextReceived() throws InterruptedException {
		// Waits up to 10 s and returns null on timeout, so a missing message fails the
		// assertEquals that follows.
		return server.received.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void acceptedKeyLogsInAndGetsPushes() throws Exception {
		CoreService service = start("good", 2);
		// This message is sent before the socket connects and is expected to be lost: the first
		// thing the server sees is the login, where userType 2 travels as signType=2.
		CoreService.sendMessageStatic("UUL", new JSONObject()); //not connected yet: dropped
		assertEquals("login [{key=good, signType=2}]", nextReceived());
		waitFor(() -> CoreService.isLogined);
		assertFalse(CoreService.isLogining);

		// The server reports 1 here, and 0 in refusedKeySignsOut once the key has been refused.
		assertEquals(1, server.push("push", "[{\"type\":\"NEW_RIDE_CALL\",\"msg\":\"a ride\"}]"));
		waitFor(() -> notification(103) != null);
		assertEquals("a ride", notification(103).tickerText);

		service.sendMessage("UUL", new JSONObject().put("lat", "1.5"));
		assertEquals("UUL [{lat=1.5}]", nextReceived());
		CoreService.sendMessageStatic("UUL", new JSONObject().put("lat", "2"));
		assertEquals("UUL [{lat=2}]", nextReceived());
	}

	@Test
	public void loginAnswersThatRetryOrDisconnect() throws Exception {
		CoreService service = start("good", 1);
		nextReceived();
		waitFor(() -> CoreService.isLogined);
		for (String answer : new String[] { "0", "global.socket.exception" }) {
			long t = System.currentTimeMillis();
			// The answers 0 and global.socket.exception are each expected to hold the call for at
			// least 2000 ms and then send the login again.
			service.on("loginCallBack", null, "{\"message\":\"" + answer + "\"}");
			assertTrue(System.currentTimeMillis() - t >= 2000);
			assertEquals("login [{key=good, signType=1}]", nextReceived());
			waitFor(() -> CoreService.isLogined);
		}
		// With messageType 1, the unlogon answer drops the login and the socket and empties the
		// key. It keeps the user object and sends no socket_logout, unlike the refused-key case.
		service.on("loginCallBack", null, "{\"messageType\":\"1\",\"message\":\"mobileapp.user.unlogon\"}");
		assertFalse(CoreService.isLogined);
		waitFor(() -> !CoreService.socketStatic.isConnected());
		assertEquals("", SymeZaUtil.userModel.getKey());
		assertFalse(broadcast("socket_logout"));
	}

	@Test
	public void failedAddressMovesToTheNext() throws Exception {
		// The first address is a port with no listener, so the service has to fall through to the
		// working one, which is also the last address.
		SymeZaUtil.setSocketUrls("http://127.0.0.1:" + freePort(), url);
		start("good", 1);
		waitFor(() -> CoreService.isLogined);
		assertEquals(url, SymeZaUtil.socketUrl);
		assertFalse(SymeZaUtil.couldChangeSocketUrl());
	}

	@Test
	public void reconnectBroadcastConnectsAgain() throws Exception {
		start("good", 1);
		nextReceived();
		waitFor(() -> CoreService.isLogined);
		SocketIO first = CoreService.socketStatic;
		// The broadcast carries the permission string, and idling the main looper delivers it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(CoreService.RE_CONNECT_SOCKET_BROADCAST),
				"com.symeza.symeza.cn_nndc_20002.socketevent");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("login [{key=good, signType=1}]", nextReceived());
		assertNotSame(first, CoreService.socketStatic);
		// The old socket has to end up disconnected while the new one logs in.
		waitFor(() -> CoreService.isLogined && !first.isConnected());
	}

	@Test
	public void refusedKeySignsOut() throws Exception {
		start("bad", 1);
		waitFor(() -> broadcast("socket_logout"));
		assertNull(SymeZaUtil.userModel);
		assertFalse(CoreService.isLogined);
		assertEquals(0, server.push("push", "[{\"type\":\"NEW_RIDE_CALL\",\"msg\":\"x\"}]"));
	}
}

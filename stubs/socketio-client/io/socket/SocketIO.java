/*
 * Stand-in for the io.socket client library that CoreService was written against
 * (not served by any registry here). It hands the work on to the served client
 * io.socket:socket.io-client: one connection of its own per SocketIO, no reconnecting
 * (the app does its own), and no callbacks once the app has asked to disconnect.
 */
package io.socket;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class SocketIO {

	private final Socket socket;

	//null once the app asked to disconnect: nothing is reported after that
	private volatile IOCallback callback;

	public SocketIO(String url) throws MalformedURLException {
		IO.Options options = new IO.Options();
		options.forceNew = true;
		options.reconnection = false;
		try {
			socket = IO.socket(new URL(url).toURI(), options);
		} catch (URISyntaxException e) {
			throw new MalformedURLException(e.getMessage());
		}
	}

	public void connect(IOCallback cb) {
		callback = cb;
		socket.on(Socket.EVENT_CONNECT, args -> {
			IOCallback c = callback;
			if (c != null)
				c.onConnect();
		});
		socket.on(Socket.EVENT_DISCONNECT, args -> {
			IOCallback c = callback;
			callback = null;
			if (c != null)
				c.onDisconnect();
		});
		socket.on(Socket.EVENT_CONNECT_ERROR, args -> {
			IOCallback c = callback;
			callback = null;
			if (c != null) {
				Object error = args.length > 0 ? args[0] : null;
				c.onError(new SocketIOException(String.valueOf(error),
						error instanceof Throwable ? (Throwable) error : null));
			}
		});
		socket.onAnyIncoming(args -> {
			IOCallback c = callback;
			if (c == null)
				return;
			String event = (String) args[0];
			Object[] data = Arrays.copyOfRange(args, 1, args.length);
			if ("message".equals(event) && data.length > 0 && data[0] instanceof JSONObject) {
				c.onMessage((JSONObject) data[0], null);
			} else if ("message".equals(event) && data.length > 0) {
				c.onMessage(String.valueOf(data[0]), null);
			} else {
				c.on(event, null, data);
			}
		});
		socket.connect();
	}

	public boolean isConnected() {
		return socket.connected();
	}

	public void emit(String event, Object... args) {
		socket.emit(event, args);
	}

	public void disconnect() {
		callback = null;
		socket.disconnect();
	}
}

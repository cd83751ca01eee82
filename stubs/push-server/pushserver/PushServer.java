/*
 * Stand-in for the dispatch (push) server that CoreService talks to; the real one is
 * not rebuilt. Built on the served netty-socketio, it listens on 127.0.0.1 only:
 * a "login" with {key, signType} is answered on "loginCallBack" with global.success for
 * an accepted key and global.key.invalid for any other; only logged-in connections get
 * pushes; every event a client emits is printed.
 *
 * Run: PushServer PORT KEY...   then type lines "EVENT TEXT" to emit EVENT with TEXT to
 * every logged-in connection.
 */
package pushserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.protocol.Event;
import com.corundumstudio.socketio.protocol.JacksonJsonSupport;
import com.fasterxml.jackson.core.type.TypeReference;

import io.netty.buffer.ByteBufInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class PushServer {

	private final SocketIOServer server;

	private final Set<String> keys;

	private final Set<SocketIOClient> loggedIn = ConcurrentHashMap.newKeySet();

	/** Every event that a client emitted, as "EVENT [ARGS]", for tests to read. */
	public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	public PushServer(int port, Collection<String> acceptedKeys) {
		keys = new HashSet<>(acceptedKeys);
		Configuration config = new Configuration();
		config.setHostname("127.0.0.1");
		config.setPort(port);
		//reads every event whatever its name, so that each one is printed with its data
		config.setJsonSupport(new JacksonJsonSupport() {
			@Override
			public <T> T readValue(String namespace, ByteBufInputStream in, Class<T> type) throws IOException {
				if (type != Event.class)
					return super.readValue(namespace, in, type);
				List<Object> packet = objectMapper.readValue((InputStream) in, new TypeReference<List<Object>>() {
				});
				Event event = new Event((String) packet.get(0), new ArrayList<>(packet.subList(1, packet.size())));
				String line = event.getName() + " " + event.getArgs();
				System.out.println("received " + line);
				received.add(line);
				return type.cast(event);
			}
		});
		server = new SocketIOServer(config);
		server.addEventListener("login", Object.class, (client, data, ack) -> {
			Object key = data instanceof Map ? ((Map<?, ?>) data).get("key") : null;
			if (key != null && keys.contains(key.toString())) {
				loggedIn.add(client);
				client.sendEvent("loginCallBack", "{\"message\":\"global.success\"}");
			} else {
				loggedIn.remove(client);
				client.sendEvent("loginCallBack", "{\"message\":\"global.key.invalid\"}");
			}
		});
		server.addDisconnectListener(loggedIn::remove);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop();
	}

	/** Emits event with text as its one argument to every logged-in connection; returns how many. */
	public int push(String event, String text) {
		int count = 0;
		for (SocketIOClient client : loggedIn) {
			client.sendEvent(event, text);
			count++;
		}
		return count;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: PushServer PORT KEY...");
			System.exit(2);
		}
		PushServer pushServer = new PushServer(Integer.parseInt(args[0]),
				Arrays.asList(args).subList(1, args.length));
		pushServer.start();
		System.out.println("push server on 127.0.0.1:" + args[0] + "; type: EVENT TEXT");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			String[] parts = line.trim().split("\\s+", 2);
			if (parts[0].isEmpty())
				continue;
			int n = pushServer.push(parts[0], parts.length > 1 ? parts[1] : "");
			System.out.println("pushed " + parts[0] + " to " + n + " connection(s)");
		}
		pushServer.stop();
	}
}

package draretec.pgsmonitor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs PGSMonitorActivity as the app is started, against a server peer on 127.0.0.1 that the
 * test drives frame by frame. The app logs in during setUp; {@link #login} has the HELLO.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ServerSocket serverSocket;
	protected Socket client;
	protected OutputStream out;
	protected final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
	protected ActivityController<PGSMonitorActivity> controller;
	protected PGSMonitorActivity activity;
	protected JSONObject login;

	@Before
	public void startApp() throws Exception {
		serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("app_data", Context.MODE_PRIVATE).edit()
				.putString("ipaddress", "127.0.0.1").putInt("port", serverSocket.getLocalPort()).commit();
		controller = Robolectric.buildActivity(PGSMonitorActivity.class).create().start().resume().visible();
		activity = controller.get();
		acceptClient();
		login = expect("HELLO");
	}

	/** Takes the app's next connection and reads its frames on a thread of its own. */
	protected void acceptClient() throws IOException {
		serverSocket.setSoTimeout(15000);
		client = serverSocket.accept();
		out = client.getOutputStream();
		final InputStream in = client.getInputStream();
		Thread reader = new Thread(() -> {
			try {
				byte[] bytes = new byte[100000];
				int n = 0;
				for (int c; (c = in.read()) >= 0; ) {
					if (c == 2) {
						n = 0;
					} else if (c == 3) {
						received.add(new JSONObject(new String(bytes, 0, n, StandardCharsets.UTF_8)));
					} else {
						bytes[n++] = (byte) c;
					}
				}
			} catch (Exception ignored) {
				// the connection ended
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	@After
	public void stopApp() throws Exception {
		if (activity != null && activity.command != null) {
			activity.command.stopPolling();
		}
		if (client != null) client.close();
		serverSocket.close();
	}

	/** Sends one frame to the app, followed by the raw payload bytes if any. */
	protected void send(String json, byte[]... payload) throws IOException {
		out.write(2);
		out.write(json.getBytes(StandardCharsets.UTF_8));
		out.write(3);
		for (byte[] p : payload) out.write(p);
		out.flush();
	}

	/** Runs the main looper until the condition holds, for at most 10 seconds. */
	protected void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets the main looper run for the given time. */
	protected void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		idleUntil(() -> System.currentTimeMillis() >= end);
	}

	/**
	 * Waits for the next command the app sends with this Command, alone or in a
	 * {'Commands':[...]} frame, skipping any others.
	 */
	protected JSONObject expect(String command) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			JSONObject frame = received.poll(20, TimeUnit.MILLISECONDS);
			if (frame == null) continue;
			if (command.equals(frame.optString("Command"))) return frame;
			JSONArray list = frame.optJSONArray("Commands");
			for (int i = 0; list != null && i < list.length(); i++) {
				if (command.equals(list.getJSONObject(i).optString("Command"))) return list.getJSONObject(i);
			}
		}
		fail("no " + command + " from the app");
		return null;
	}

	/** Sends a DIALOG and waits for the CHANGE with which the app reports it shown. */
	protected void showDialog(String dialog) throws Exception {
		send(dialog);
		expect("CHANGE");
	}

	/** The text of the view named name. */
	protected String text(String name) {
		return ((android.widget.TextView) view(name)).getText().toString();
	}

	/** The value of key in the object named name that a CONDITION reports. */
	protected static String reported(JSONObject condition, String name, String key) throws Exception {
		JSONArray objects = condition.getJSONArray("Objects");
		for (int i = 0; i < objects.length(); i++) {
			if (name.equals(objects.getJSONObject(i).optString("Name"))) return objects.getJSONObject(i).getString(key);
		}
		return null;
	}

	/** The view of the shown screen (or popup) whose Name tag is this name. */
	protected View view(String name) {
		View v = activity.command.connection.findTaggedView(name);
		if (v == null && activity.command.popupDialog != null) {
			v = activity.command.popupDialog.findViewById(1234567).findViewWithTag(name);
		}
		assertNotNull("no view " + name, v);
		return v;
	}
}

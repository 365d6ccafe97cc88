/*
 * A stand-in for the monitoring server that the app connects to: the real server can't be had.
 * It speaks the app's wire (STX 0x02, UTF-8 JSON text, ETX 0x03; a PUTFILE frame is followed by
 * the file's raw bytes) on 127.0.0.1, to one client at a time, and does no more than this:
 * - HELLO: when Id/Pass match USER/PASS (default guest/guest), makes a session id and sends
 *   FOLDER/Start.json (a DIALOG) with that SessionId; a HELLO with the current SessionId gets the
 *   same screen with that session; otherwise ERROR with Status Authentication.
 * - CHANGE: only noted (the app tells which screen it shows). A CHANGE carrying Id/Pass and no
 *   SessionId is a login after a reconnect: checked the same way, answered with a new SessionId.
 * - GETFILE: PUTFILE with the file's bytes from FOLDER, or PUTFILE with Status ERROR.
 * - CONDITION: when FOLDER/<ActionName>.json exists, sends that file.
 * It prints every frame it receives, and sends each line typed on its standard input as a frame.
 *
 * Run: java stubs/StandInServer.java PORT FOLDER [USER PASS]
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInServer {

	static File folder;
	static String user = "guest";
	static String pass = "guest";
	static final Object lock = new Object();
	static OutputStream out;	// the current client, or null
	static String sessionId;	// the current client's session

	public static void main(String[] args) throws IOException {
		if (args.length != 2 && args.length != 4) {
			System.err.println("usage: java stubs/StandInServer.java PORT FOLDER [USER PASS]");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		folder = new File(args[1]).getCanonicalFile();
		if (args.length == 4) {
			user = args[2];
			pass = args[3];
		}

		Thread console = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					if (line.trim().length() > 0)
						send(line.trim(), null);
				}
			} catch (IOException e) {
				System.out.println("console: " + e.getMessage());
			}
		});
		console.setDaemon(true);
		console.start();

		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
			System.out.println("stand-in server on 127.0.0.1:" + port + ", folder " + folder);
			while (true) {
				try (Socket socket = server.accept()) {
					System.out.println("client " + socket.getRemoteSocketAddress() + " connected");
					synchronized (lock) {
						out = socket.getOutputStream();
						sessionId = null;
					}
					InputStream in = socket.getInputStream();
					String frame;
					while ((frame = readFrame(in)) != null) {
						System.out.println("<< " + frame);
						receive(frame);
					}
				} catch (IOException e) {
					System.out.println("client: " + e.getMessage());
				}
				synchronized (lock) {
					out = null;
				}
				System.out.println("client gone");
			}
		}
	}

	// The text between the next STX and ETX, or null at the end of the stream.
	static String readFrame(InputStream in) throws IOException {
		int c;
		while ((c = in.read()) != 0x02) {
			if (c < 0)
				return null;
		}
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		while ((c = in.read()) != 0x03) {
			if (c < 0)
				return null;
			text.write(c);
		}
		return text.toString(StandardCharsets.UTF_8);
	}

	@SuppressWarnings("unchecked")
	static void receive(String frame) throws IOException {
		Object value;
		try {
			value = new Parser(frame).value();
		} catch (RuntimeException e) {
			value = e;
		}
		if (!(value instanceof Map)) {
			System.out.println("(not a JSON object)");
			return;
		}
		Map<String, Object> json = (Map<String, Object>) value;
		if (json.get("Commands") instanceof List) {
			for (Object command : (List<Object>) json.get("Commands")) {
				if (command instanceof Map)
					answer((Map<String, Object>) command);
			}
		} else {
			answer(json);
		}
	}

	static void answer(Map<String, Object> command) throws IOException {
		String name = text(command, "Command");
		if (name.equals("HELLO")) {
			if (!login(command))
				return;
			File start = new File(folder, "Start.json");
			if (!start.isFile()) {
				System.out.println("(no start screen: " + start + ")");
				return;
			}
			String screen = Files.readString(start.toPath(), StandardCharsets.UTF_8).trim();
			send("{'SessionId':" + quote(sessionId) + "," + screen.substring(screen.indexOf('{') + 1), null);
		} else if (name.equals("CHANGE")) {
			if (command.get("SessionId") == null && command.get("Id") != null && login(command))
				send("{'Command':'KEEPALIVE','SessionId':" + quote(sessionId) + "}", null);
		} else if (name.equals("GETFILE")) {
			String path = text(command, "File");
			String echo = "";
			if (command.get("ObjectName") != null)
				echo += ",'ObjectName':" + quote(text(command, "ObjectName"));
			if (command.get("Option") != null)
				echo += ",'Option':" + quote(text(command, "Option"));
			File file = inFolder(path);
			if (file == null) {
				send("{'Command':'PUTFILE','File':" + quote(path) + ",'Status':'ERROR'" + echo + "}", null);
				return;
			}
			byte[] bytes = Files.readAllBytes(file.toPath());
			String expiry = new SimpleDateFormat("yy-MM-dd HH:mm:ss")
					.format(new Date(System.currentTimeMillis() + 24L * 60 * 60 * 1000));
			send("{'Command':'PUTFILE','File':" + quote(path) + ",'Length':" + bytes.length
					+ ",'Date':'" + expiry + "'" + echo + "}", bytes);
		} else if (name.equals("CONDITION")) {
			File file = inFolder(text(command, "ActionName") + ".json");
			if (file != null)
				send(Files.readString(file.toPath(), StandardCharsets.UTF_8).trim(), null);
		}
	}

	// Checks Id/Pass: on a match a new session starts, else the client gets an ERROR. The current
	// SessionId is accepted as it is.
	static boolean login(Map<String, Object> command) throws IOException {
		if (sessionId != null && sessionId.equals(text(command, "SessionId")))
			return true;
		if (user.equals(text(command, "Id")) && pass.equals(text(command, "Pass"))) {
			sessionId = UUID.randomUUID().toString();
			return true;
		}
		send("{'Command':'ERROR','Status':'Authentication','Message':'Wrong user or password'}", null);
		return false;
	}

	// The regular file at path under the folder, or null (also for paths leading out of it).
	static File inFolder(String path) throws IOException {
		File file = new File(folder, path).getCanonicalFile();
		if (!file.toPath().startsWith(folder.toPath()) || !file.isFile())
			return null;
		return file;
	}

	static void send(String frame, byte[] payload) throws IOException {
		synchronized (lock) {
			if (out == null) {
				System.out.println("(no client)");
				return;
			}
			out.write(0x02);
			out.write(frame.getBytes(StandardCharsets.UTF_8));
			out.write(0x03);
			if (payload != null)
				out.write(payload);
			out.flush();
		}
		System.out.println(">> " + frame + (payload != null ? " + " + payload.length + " bytes" : ""));
	}

	static String text(Map<String, Object> command, String key) {
		Object value = command.get(key);
		return value == null ? "" : value.toString();
	}

	static String quote(String s) {
		return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	// Just enough JSON reading for the app's frames: objects, arrays, single- or double-quoted
	// strings; any other value is kept as its text.
	static final class Parser {
		final String s;
		int i;

		Parser(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				i++;
				skip();
				if (s.charAt(i) == '}') {
					i++;
					return map;
				}
				while (true) {
					String key = value().toString();
					skip();
					if (s.charAt(i++) != ':')
						throw new IllegalArgumentException("':' expected at " + (i - 1));
					map.put(key, value());
					skip();
					c = s.charAt(i++);
					if (c == '}')
						return map;
					if (c != ',')
						throw new IllegalArgumentException("',' expected at " + (i - 1));
				}
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				i++;
				skip();
				if (s.charAt(i) == ']') {
					i++;
					return list;
				}
				while (true) {
					list.add(value());
					skip();
					c = s.charAt(i++);
					if (c == ']')
						return list;
					if (c != ',')
						throw new IllegalArgumentException("',' expected at " + (i - 1));
				}
			}
			if (c == '\'' || c == '"') {
				StringBuilder b = new StringBuilder();
				i++;
				while (s.charAt(i) != c) {
					char d = s.charAt(i++);
					if (d == '\\') {
						d = s.charAt(i++);
						switch (d) {
						case 'n': d = '\n'; break;
						case 't': d = '\t'; break;
						case 'r': d = '\r'; break;
						case 'b': d = '\b'; break;
						case 'f': d = '\f'; break;
						case 'u': d = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; break;
						}
					}
					b.append(d);
				}
				i++;
				return b.toString();
			}
			int start = i;
			while (i < s.length() && ",:}] \t\r\n".indexOf(s.charAt(i)) < 0)
				i++;
			if (i == start)
				throw new IllegalArgumentException("value expected at " + i);
			return s.substring(start, i);
		}

		void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}
	}
}

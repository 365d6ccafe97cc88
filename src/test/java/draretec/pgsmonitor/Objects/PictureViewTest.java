/*
 * Tests that picture-bearing objects get their image files, run against the server peer that
 * AppTestBase provides. A DIALOG frame names a file, and the test waits for the app's GETFILE
 * request. It answers with a PUTFILE header followed by the raw bytes, then idles until the view
 * reaches the size that the decoded image and its ScaleType give. The meter and image-button cases
 * await only the first GETFILE and then push both files. The last case points file fetches at a
 * loopback HTTP server through the URI setting instead.
 */
package draretec.pgsmonitor.Objects;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

import draretec.pgsmonitor.AppTestBase;

/**
 * Files from the server: the file a PICTURE or IMAGEBTN names is fetched by GETFILE, arrives by
 * PUTFILE and is shown; with connection type URI, files come from the URI instead.
 */
public class PictureViewTest extends AppTestBase {

	/**
	 * Shows a screen targeted at 320x480 holding only the station-sourced PICTURE P1. The width is
	 * spliced in as text, so it can be a size such as '200px' or a keyword such as 'CONTENT'.
	 * Height is always CONTENT, so the height follows the image.
	 */
	private void showPicture(String file, String scaleType, String width) throws Exception {
		showDialog("{'Command':'DIALOG','Name':'Main','TargetLayoutWidth':320,'TargetLayoutHeight':480,"
				+ "'Object':{'Layout':'LINEAR','Vertical':true,'Width':'PARENT','Height':'PARENT','Objects':["
				+ "{'Type':'PICTURE','Name':'P1','Width':'" + width + "','Height':'CONTENT','File':'" + file
				+ "','FileSource':'STATION','ScaleType':'" + scaleType + "'}]}}");
	}

	/** Waits for the app's GETFILE of this file, then answers it. */
	private void putFile(String file, byte[] bytes) throws Exception {
		// The request must name this exact file, so a GETFILE for any other file fails the
		// assertion.
		assertEquals(file, expect("GETFILE").getString("File"));
		// Length must equal bytes.length because the bytes follow the header as the frame's
		// payload.
		send("{'Command':'PUTFILE','File':'" + file + "','Date':'39-01-01 00:00:00','Length':" + bytes.length + "}", bytes);
	}

	/**
	 * PNG is lossless and Android ignores the quality argument for it, so only the width and
	 * height of this blank bitmap matter.
	 */
	private static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Polls until both dimensions match at the same moment, since the download and decode finish
	 * some time after the PUTFILE is sent.
	 */
	private void idleUntilSize(View view, int width, int height) {
		idleUntil(() -> view.getWidth() == width && view.getHeight() == height);
	}

	@Test
	public void pngIsShownAtTheSizeOfItsScaleType() throws Exception {
		showPicture("pv1.png", "SCALE_WIDTH", "200px");
		putFile("pv1.png", png(40, 20));
		// 200 px wide for 40: five times, so 100 high.
		idleUntilSize(view("P1"), 200, 100);
		// ScaleY comes back as a string and is parsed, with a 0.001 tolerance for float rounding.
		assertEquals(5f, Float.parseFloat(((PGSPicture) view("P1")).getValue("ScaleY")), 0.001f);
	}

	@Test
	public void svgIsShownAtItsViewBoxSize() throws Exception {
		showPicture("pv2.svg", "SCALE_100PER", "CONTENT");
		// The SVG has a 60x40 viewBox holding a rectangle, a translated group with a circle, and a
		// stroked path, so the decode covers shapes, transforms and paths.
		putFile("pv2.svg", ("<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 60 40'><rect x='0' y='0' width='30' height='20' fill='red'/>"
				+ "<g transform='translate(40,20)'><circle cx='0' cy='0' r='10' fill='#0000ff'/></g>"
				+ "<path d='M0 40 L60 40' stroke='black'/></svg>").getBytes(StandardCharsets.UTF_8));
		// With SCALE_100PER and CONTENT width, the view takes the viewBox size of 60 by 40, not
		// the rectangle's 30 by 20.
		idleUntilSize(view("P1"), 60, 40);
	}

	@Test
	public void svgThatDoesNotDecodeLeavesTheAppRunning() throws Exception {
		showPicture("pv5.svg", "SCALE_100PER", "CONTENT");
		// The SVG text is cut off mid-tag, so it cannot be parsed.
		putFile("pv5.svg", "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 60 40'><rect x='0'".getBytes(StandardCharsets.UTF_8));
		// Gives the failed decode time to run before the next command arrives.
		idleFor(300);
		send("{'Command':'UPDATE','Object':{'Name':'P1','File':'pv6.png'}}");
		putFile("pv6.png", png(30, 10));
		// Reaching 30 by 10 shows that the picture still fetches and shows a new file after the
		// bad one.
		idleUntilSize(view("P1"), 30, 10);
	}

	@Test
	public void meterCursorMovesByItsValue() throws Exception {
		showDialog("{'Command':'DIALOG','Name':'Main','Object':{'Layout':'LINEAR','Objects':["
				+ "{'Type':'METER','Name':'M','Value':30,'Pattern':'HORIZONTAL','FileBase':'mb.png','FileCursor':'mc.png','FileSource':'STATION'}]}}");
		// Only the base's request is awaited; the cursor file is pushed without waiting for its
		// own GETFILE.
		assertEquals("mb.png", expect("GETFILE").getString("File"));
		for (String file : new String[] {"mb.png", "mc.png"}) {
			// The base is 100x20 and the cursor 10x20.
			byte[] image = png(file.equals("mb.png") ? 100 : 10, 20);
			send("{'Command':'PUTFILE','File':'" + file + "','Date':'39-01-01 00:00:00','Length':" + image.length + "}", image);
		}
		PGSMeter meter = (PGSMeter) view("M");
		List<Float> moves = new ArrayList<>();
		// Each translate records dx + dy rather than each axis separately. A horizontal and a
		// vertical draw that move by the same amount therefore give the same numbers, which is
		// what the final assertion compares.
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void translate(float dx, float dy) {
				moves.add(dx + dy);
				super.translate(dx, dy);
			}
		};
		// Once both images are in, drawing moves the canvas to the cursor.
		idleUntil(() -> {
			// Cleared on every try, so the list holds only the first draw that translated, the
			// horizontal one.
			moves.clear();
			meter.draw(canvas);
			return !moves.isEmpty();
		});
		send("{'Command':'UPDATE','Object':{'Name':'M','Pattern':'VERTICAL'}}");
		// Waits until the new Pattern is applied, so the next draw uses the vertical layout.
		idleUntil(() -> "VERTICAL".equals(meter.getValue("Pattern")));
		// Appends the vertical draw's three offsets to the horizontal draw's three, giving six
		// entries, with 30 being the meter's Value.
		meter.draw(canvas);
		// Horizontal as vertical: the cursor moves by +Value from the base centre when Revers is unset.
		assertEquals(List.of(0f, 30f, 0f, 0f, 30f, 0f), moves);
	}

	@Test
	public void updateOfFileSwapsThePicture() throws Exception {
		showPicture("pv3.png", "SCALE_WIDTH", "200px");
		putFile("pv3.png", png(40, 20));
		idleUntilSize(view("P1"), 200, 100);
		// Changing only File makes the app request the new file, which putFile checks.
		send("{'Command':'UPDATE','Object':{'Name':'P1','File':'pv4.png'}}");
		putFile("pv4.png", png(20, 20));
		// The square 20x20 image at width 200 scales by 10 to 200 high, so the new size shows that
		// the new image is in place.
		idleUntilSize(view("P1"), 200, 200);
		assertEquals("pv4.png", ((PGSPicture) view("P1")).getValue("File"));
	}

	@Test
	public void imageButtonShowsItsImagesTheFirstTime() throws Exception {
		showDialog("{'Command':'DIALOG','Name':'Main','Object':{'Layout':'LINEAR','Objects':["
				+ "{'Type':'IMAGEBTN','Name':'IB','FileOff':'img/ib-off.png','FileOn':'img/ib-on.png','FileSource':'STATION'}]}}");
		// Only FileOff's request is awaited; the same 80x70 PNG is sent for both the off and on
		// states.
		assertEquals("img/ib-off.png", expect("GETFILE").getString("File"));
		byte[] image = png(80, 70);
		for (String file : new String[] {"img/ib-off.png", "img/ib-on.png"}) {
			send("{'Command':'PUTFILE','File':'" + file + "','Date':'39-01-01 00:00:00','Length':" + image.length + "}", image);
		}
		// Waits for both a state-list background and a height of at least the image's 70 pixels.
		idleUntil(() -> view("IB").getBackground() instanceof StateListDrawable && view("IB").getHeight() >= 70);
		// The current state's drawable keeps the image's 80-pixel intrinsic width.
		assertEquals(80, view("IB").getBackground().getCurrent().getIntrinsicWidth());
	}

	@Test
	public void uriConnectionFetchesFilesFromTheUri() throws Exception {
		byte[] sub = "{'Command':'DIALOG','Name':'Sub','Object':{'Layout':'LINEAR','Objects':[{'Type':'TEXT','Name':'ST','Text':'Sub'}]}}"
				.getBytes(StandardCharsets.UTF_8);
		// The HTTP handler runs on the server's own thread while the test reads the list, hence a
		// copy-on-write list.
		List<String> fetched = new CopyOnWriteArrayList<>();
		// Keys are full request paths, so they include the /files prefix of the base URI set
		// below.
		Map<String, byte[]> files = Map.of("/files/img/red.png", png(30, 10), "/files/Sub.json", sub);
		// Port 0 takes any free loopback port; the chosen port is read back to build the URI.
		HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		web.createContext("/", exchange -> {
			fetched.add(exchange.getRequestURI().getPath());
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// Unknown paths get 404, and a length of -1 sends no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		web.start();
		try {
			// As on the platforms since 7.0, which refuse files that other apps may read.
			activity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
			// Commands still come over the test socket, while the last argument points file
			// fetches at the local web server's /files base.
			activity.command.applySettings("guest", "guest", 1, "127.0.0.1", serverSocket.getLocalPort(),
					"http://127.0.0.1:" + web.getAddress().getPort() + "/files");
			showPicture("img/red.png", "SCALE_100PER", "CONTENT");
			idleUntilSize(view("P1"), 30, 10);
			// The screen file for OPEN is also fetched over HTTP.
			send("{'Command':'OPEN','File':'Sub.json'}");
			assertEquals("Sub", expect("CHANGE").getString("DialogName"));
			// Both fetches arrive in this order and each exactly once.
			assertEquals(List.of("/files/img/red.png", "/files/Sub.json"), fetched);
		} finally {
			// Runs even when an assertion fails, so the server is always stopped.
			web.stop(0);
		}
	}
}

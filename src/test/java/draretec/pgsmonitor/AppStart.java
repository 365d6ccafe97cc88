package draretec.pgsmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host would, here under Robolectric (named so that a plain `mvn test`
 * skips it): points it at -Dhost/-Dport, runs it for -Dseconds, prints the screen whenever it
 * changes and taps the views named in -Dtap (comma-separated) once they show.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void run() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("app_data", Context.MODE_PRIVATE).edit()
				.putString("ipaddress", System.getProperty("host", "127.0.0.1"))
				.putInt("port", Integer.getInteger("port", 5000)).commit();
		PGSMonitorActivity activity = Robolectric.buildActivity(PGSMonitorActivity.class)
				.create().start().resume().visible().get();
		List<String> taps = new ArrayList<>(Arrays.asList(System.getProperty("tap", "").split(",")));
		taps.remove("");
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
		String shown = "";
		long last = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			// The looper's clock moves only when told: move it by the time that really passed.
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			StringBuilder screen = new StringBuilder();
			print(activity.findViewById(android.R.id.content), "", screen);
			if (activity.command.popupDialog != null && activity.command.popupDialog.isShowing()) {
				print(activity.command.popupDialog.getWindow().getDecorView(), "popup ", screen);
			}
			if (!screen.toString().equals(shown)) {
				shown = screen.toString();
				System.out.println("---- screen\n" + shown);
			}
			for (String name : new ArrayList<>(taps)) {
				View v = activity.command.connection.findTaggedView(name);
				if (v != null) {
					System.out.println("---- tap " + name);
					v.performClick();
					taps.remove(name);
				}
			}
			Thread.sleep(50);
		}
		activity.command.stopPolling();
	}

	private static void print(View v, String indent, StringBuilder out) {
		if (v.getTag() != null || v instanceof TextView) {
			out.append(indent).append(v.getClass().getSimpleName()).append(" ").append(v.getTag());
			if (v instanceof TextView) {
				out.append(" \"").append(((TextView) v).getText()).append('"');
			} else if (v instanceof ItemSource) {
				out.append(" value=").append(((ItemSource) v).getValue("Value"));
			}
			out.append('\n');
			indent += "  ";
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent, out);
			}
		}
	}
}

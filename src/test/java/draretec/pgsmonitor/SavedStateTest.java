/*
 * Tests that the activity's stack of dialogs outlives an Android save and restore. recreate()
 * pauses and stops the activity, saves its state, sends the Bundle through a Parcel, clears static
 * fields and builds a new activity from the restored Bundle, then accepts its connection and
 * returns its login CHANGE. Each test shows screens, calls recreate(), and checks the restored
 * activity: the whole widget tree and layout after Back, popup reporting, and page moves.
 */
package draretec.pgsmonitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The screen stack outlives the activity: saved, parcelled as the system does, and restored. */
public class SavedStateTest extends AppTestBase {

	/**
	 * Holds every group layout but PAGE and one or more of each widget kind, some with preset
	 * values, so that screen() has many types to compare.
	 */
	static final String FIRST = "{'Command':'DIALOG','Name':'Main','TargetLayoutWidth':320,'TargetLayoutHeight':480,"
			+ "'Object':{'Layout':'LINEAR','Name':'Root','Vertical':true,'Objects':["
			+ "{'Type':'GROUP','Layout':'TABLE','Name':'Table','Objects':[{'Type':'GROUP','Layout':'TROW','Name':'Row','Objects':["
			+ "  {'Type':'TEXT','Name':'T1','Text':'abc','Width':'100'},{'Type':'EDIT','Name':'E1','Text':'typed'}]}]},"
			+ "{'Type':'GROUP','Layout':'RADIO','Name':'Radio','Objects':["
			+ "  {'Type':'RADIOBTN','Name':'R1','Text':'one'},{'Type':'RADIOBTN','Name':'R2','Text':'two'}]},"
			+ "{'Type':'GROUP','Layout':'FRAME','Name':'Frame','Objects':[{'Type':'BUTTON','Name':'B1','Text':'Go','OnClick':[{'Command':'NOTIFY','Name':'T1'}]}]},"
			+ "{'Type':'GROUP','Layout':'RELATIVE','Name':'Rel','Objects':["
			+ "  {'Type':'CHECKBOX','Name':'C1','Text':'check'},{'Type':'TOGGLE','Name':'G1','TextOn':'on','TextOff':'off'},{'Type':'PULLDOWN','Name':'D1','Data':['x','y'],'Value':'1'}]},"
			+ "{'Type':'GROUP','Layout':'SCROLL','Name':'Scroll','Objects':[{'Type':'GROUP','Layout':'LINEAR','Name':'Inner','Objects':["
			+ "  {'Type':'PROGRESS','Name':'P1','Value':'40'},{'Type':'SLIDEBAR','Name':'S1','Value':'30'},{'Type':'METER','Name':'M1','Value':'20'}]}]},"
			+ "{'Type':'GROUP','Layout':'HSCROLL','Name':'HScroll','Objects':[{'Type':'TEXT','Name':'T2','Text':'wide'}]}]}}";

	/** Name -> type, value and text of every named view on the shown screen. */
	Map<String, String> screen() {
		// Sorted by name, so a failing assertion prints both maps in the same order.
		Map<String, String> out = new TreeMap<>();
		List<View> views = new ArrayList<>();
		// Breadth-first walk from the view with id 2345678: views are taken from the front and
		// their children appended at the back.
		views.add(activity.findViewById(2345678));
		while (!views.isEmpty()) {
			View v = views.remove(0);
			// Only ItemSource views with a String tag are kept, the tag giving the key.
			if (v instanceof ItemSource && v.getTag() instanceof String) {
				ItemSource s = (ItemSource) v;
				out.put((String) v.getTag(), s.getValue("Type") + "|" + s.getValue("Value") + "|" + s.getValue("Text"));
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.add(((ViewGroup) v).getChildAt(i));
			}
		}
		return out;
	}

	@Test
	public void screenStackSurvivesRecreation() throws Exception {
		showDialog(FIRST);
		// The click on G1 comes before the snapshot, so the comparison also covers state set by a
		// click, not only by the JSON.
		view("G1").performClick();
		Map<String, String> first = screen();
		// The stack now holds Second on top of Main.
		showDialog(PGSMonitorActivityTest.dialog("Second"));

		// The login CHANGE carries the user and the dialog on top of the restored stack.
		JSONObject login = recreate();
		assertEquals("guest", login.getString("Id"));
		assertEquals("Second", login.getString("DialogName"));
		assertEquals("Second", activity.command.getDialogName());
		// Both dialogs come back, not only the top one.
		assertEquals(2, activity.command.dialogs.size());
		assertEquals("Second", text("SecondText"));

		// Back leaves Second, so the app reports a CHANGE to Main.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Main", expect("CHANGE").getString("DialogName"));
		// Main, rebuilt from saved state, must equal the snapshot taken before recreate().
		assertEquals(first, screen());
		// T1's Width of '100' still gives a width of 100 after restore.
		assertEquals(100, view("T1").getLayoutParams().width);
		// B1's OnClick survives: the click still sends a CONDITION named B1.
		view("B1").performClick();
		assertEquals("B1", expect("CONDITION").getString("ActionName"));
	}

	/**
	 * Saves the activity, parcels the state as the system does, and starts a new one from it, as
	 * in the new process that Android starts after killing this one in background. Returns the
	 * CHANGE with which the new one logs in.
	 */
	JSONObject recreate() throws Exception {
		// The activity is paused and stopped before its state is saved, as when it goes to the
		// background.
		controller.pause().stop();
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		// Writing the Bundle into a Parcel and reading it back makes every saved value go through
		// parcelling, as it does between processes.
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(saved);
		// The read must start from the beginning of what was written.
		parcel.setDataPosition(0);
		// The test's class loader lets the app's own Parcelable classes be found.
		Bundle restored = parcel.readBundle(getClass().getClassLoader());
		parcel.recycle();
		// Static fields are cleared as in a new process, so the new activity can't reuse values
		// left by the old one.
		PGSMonitorActivity.instance = null;
		PGSCommand.baseWidth = PGSCommand.baseHeight = 0;
		// create() and restoreInstanceState() both get the restored Bundle, as Android gives it to
		// onCreate and onRestoreInstanceState.
		controller = Robolectric.buildActivity(PGSMonitorActivity.class)
				.create(restored).start().restoreInstanceState(restored).resume().visible();
		activity = controller.get();
		// The new activity opens a new connection, which is accepted here.
		acceptClient();
		return expect("CHANGE");
	}

	@Test
	public void popupGroupsAndObjectsStayPopupWhenRecreated() throws Exception {
		// A screen named Popup is built as a popup: its groups and objects report Popup with their values.
		String[] layouts = {"LINEAR", "RELATIVE", "TABLE", "SCROLL", "HSCROLL", "RADIO", "FRAME", "PAGE"};
		// Names of the widgets added below, listed again in the NOTIFY and checked at the end.
		String widgets = "B,T,E,C,G,R,P,S,M,D,I";
		// The NOTIFY names the root, the TROW, every layout group and every widget, so one click
		// reports all of them in one CONDITION.
		String groups = "{'Type':'BUTTON','Name':'B','Text':'Go','OnClick':[{'Command':'NOTIFY','Name':'Root,TROW," + String.join(",", layouts) + "," + widgets + "'}]},"
				+ "{'Type':'TEXT','Name':'T','Text':'t'},{'Type':'EDIT','Name':'E','Text':'e'},{'Type':'CHECKBOX','Name':'C','Text':'c'},"
				+ "{'Type':'TOGGLE','Name':'G','TextOn':'on','TextOff':'off'},{'Type':'PROGRESS','Name':'P'},{'Type':'SLIDEBAR','Name':'S'},"
				+ "{'Type':'METER','Name':'M'},{'Type':'PULLDOWN','Name':'D','Data':['x']},{'Type':'PICTURE','Name':'I'}";
		// Each layout adds a group named after it; TABLE gets a TROW child and RADIO a radio
		// button, so those two are not empty.
		for (String layout : layouts) {
			groups += ",{'Type':'GROUP','Layout':'" + layout + "','Name':'" + layout + "'"
					+ (layout.equals("TABLE") ? ",'Objects':[{'Type':'GROUP','Layout':'TROW','Name':'TROW'}]}"
					: layout.equals("RADIO") ? ",'Objects':[{'Type':'RADIOBTN','Name':'R','Text':'r'}]}" : "}");
		}
		showDialog("{'Command':'DIALOG','Name':'Popup','Object':{'Layout':'LINEAR','Name':'Root','Objects':[" + groups + "]}}");
		showDialog(PGSMonitorActivityTest.dialog("Second"));
		recreate();
		// Back returns to the Popup screen that was rebuilt from saved state.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Popup", expect("CHANGE").getString("DialogName"));
		view("B").performClick();
		JSONObject condition = expect("CONDITION");
		for (String name : ("Root,TROW," + String.join(",", layouts) + "," + widgets).split(",")) {
			// The name of the failing object is the assertion message.
			assertEquals(name, "true", reported(condition, name, "Popup"));
		}
	}

	@Test
	public void pagesStillMoveWhenRecreated() throws Exception {
		// The three %d fill the page's name, its text's name and its text: 1 gives P1, T1 and '1'.
		String page = "{'Type':'GROUP','Layout':'LINEAR','Name':'P%d','Objects':[{'Type':'TEXT','Name':'T%d','Text':'%d'}]}";
		showDialog("{'Command':'DIALOG','Name':'Pages','Object':{'Layout':'PAGE','Name':'P','Width':'PARENT','Height':'PARENT','Objects':["
				+ String.format(page, 1, 1, 1) + "," + String.format(page, 2, 2, 2) + "]}}");
		recreate();
		// The PAGE group is asked to move only after recreate(), so the restored flipper must
		// still move.
		send("{'Command':'UPDATE','Object':{'Name':'P','Page':'Next'}}");
		// Each round advances the main looper by 50 ms until the second page, index 1, is shown.
		idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return ((ViewFlipper) view("P")).getDisplayedChild() == 1;
		});
	}
}

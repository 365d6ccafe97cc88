/*
 * Drives GRID, PULLDOWN, HLIST and VLIST objects the way a user would: dialogs come in through
 * DIALOG frames, touches and clicks are simulated, and UPDATE frames change Position and Data.
 * Taps and selections are checked through the CONDITION frames the app sends for each object's
 * OnClick NOTIFY, read with expect() and reported(). The lists share the ROWS template and data,
 * and screen() wraps one object in a full-screen vertical dialog.
 */
package draretec.pgsmonitor.Objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import draretec.pgsmonitor.AppTestBase;
import draretec.pgsmonitor.PGSSize;

/** GRID, PULLDOWN, HLIST and VLIST built from a DIALOG, used as a user does, and updated. */
public class ListsJobsTest extends AppTestBase {

	/**
	 * Each row is a LINEAR named Row with one 40 × 30 text aliased L showing column 0. Ten rows
	 * give 400 px against the 100 px the lists are given, so the lists hold more rows than fit.
	 */
	static final String ROWS = "'BaseView':{'Layout':'LINEAR','Name':'Row','Objects':["
			+ "{'Type':'TEXT','Alias':'L','Text':'__COL0','Width':'40','Height':'30'}]},"
			+ "'Data':[['r0'],['r1'],['r2'],['r3'],['r4'],['r5'],['r6'],['r7'],['r8'],['r9']]";

	static String screen(String object) {
		return "{'Command':'DIALOG','Name':'Main','TargetLayoutWidth':320,'TargetLayoutHeight':480,"
				+ "'Object':{'Layout':'LINEAR','Vertical':true,'Width':'PARENT','Height':'PARENT','Objects':["
				+ object + "]}}";
	}

	/**
	 * label() reads the first text of the row at a child index, not at a data position.
	 */
	static String label(ViewGroup list, int index) {
		return ((TextView) ((ViewGroup) list.getChildAt(index)).getChildAt(0)).getText().toString();
	}

	void touch(View target, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		target.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger put down on the item's middle and lifted there, then the time for the click to run. */
	void tap(ViewGroup list, View item) {
		// An item's edges are relative to its list, so the midpoint is already in the coordinates
		// the list's touch events use.
		float x = (item.getLeft() + item.getRight()) / 2f, y = (item.getTop() + item.getBottom()) / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		touch(list, MotionEvent.ACTION_UP, x, y);
		// Time on the looper's clock lets a posted click run before the CONDITION is awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	void assertItemClicked(String name, String value, String key, String text) throws Exception {
		JSONObject condition = expect("CONDITION");
		assertEquals("ItemClicked", condition.getString("ActionType"));
		assertEquals(value, reported(condition, name, "Value"));
		assertEquals(text, reported(condition, name, key));
	}

	@Test
	public void gridTapSendsTheCellAndDataUpdatesShow() throws Exception {
		showDialog(screen("{'Type':'GRID','Name':'G1','Columns':3,'Data':[['a','b','c'],['d','e','f']],"
				+ "'OnClick':[{'Command':'NOTIFY','Name':'G1'}]}"));
		PGSGridView grid = (PGSGridView) view("G1");
		idleUntil(() -> grid.getChildCount() == 6);
		// Cell 4 of a three-column grid is row 1, column 1, so the report is expected with Value
		// "4" and Text "e".
		grid.performItemClick(grid.getChildAt(4), 4, 4);
		assertItemClicked("G1", "4", "Text", "e");

		// Data given as a string adds the row g,h,i, making 9 cells; 'Clear' removes them all.
		send("{'Command':'UPDATE','Object':{'Name':'G1','Data':'g,h,i'}}");
		idleUntil(() -> grid.getChildCount() == 9);
		assertEquals("i", ((TextView) grid.getChildAt(8)).getText().toString());
		send("{'Command':'UPDATE','Object':{'Name':'G1','Data':'Clear'}}");
		idleUntil(() -> grid.getChildCount() == 0);
	}

	/**
	 * Under xhdpi, 12pt converts to a different pixel size than at the default density, so the
	 * match shows that TSize goes through PGSSize.
	 */
	@Test
	@Config(qualifiers = "xhdpi")
	public void gridTextIsTheSizeOfItsTSize() throws Exception {
		showDialog(screen("{'Type':'GRID','Name':'G1','Columns':1,'TSize':'12pt','Data':[['a']]}"));
		PGSGridView grid = (PGSGridView) view("G1");
		idleUntil(() -> grid.getChildCount() == 1);
		assertEquals(new PGSSize(activity.command).parseSize("12pt").toPixels(), ((TextView) grid.getChildAt(0)).getTextSize(), 0.01f);
	}

	@Test
	public void pulldownChoiceSendsItemSelected() throws Exception {
		showDialog(screen("{'Type':'PULLDOWN','Name':'P1','Data':['x','y','z'],'OnClick':[{'Command':'NOTIFY','Name':'P1'}]}"));
		PGSSpinner spinner = (PGSSpinner) view("P1");
		spinner.setSelection(2);
		JSONObject condition;
		// CONDITION frames are skipped until one reports Value "2", so other selection reports
		// sent on the way do not fail the test.
		do {
			condition = expect("CONDITION");
		} while (!"2".equals(reported(condition, "P1", "Value")));
		assertEquals("ItemSelected", condition.getString("ActionType"));
	}

	@Test
	public void hlistShowsRowsTapsDragsAndUpdates() throws Exception {
		showDialog(screen("{'Type':'HLIST','Name':'H1','Width':'100'," + ROWS + ",'OnClick':[{'Command':'NOTIFY','Name':'H1'}]}"));
		PGSHListView list = (PGSHListView) view("H1");
		idleUntil(() -> list.getChildCount() == 10 && list.getHeight() > 0);
		assertEquals("r3", label(list, 3));
		// Left to right, and with no Height as tall as its items.
		assertEquals(list.getChildAt(0).getRight(), list.getChildAt(1).getLeft());
		assertEquals(list.getChildAt(0).getHeight(), list.getHeight());

		tap(list, list.getChildAt(1));
		assertItemClicked("H1", "1", "ClickView", "Row");

		// A drag from x 90 to 30 moves the content 60 px left, pushing the first item past the
		// list's left edge.
		touch(list, MotionEvent.ACTION_DOWN, 90, 5);
		touch(list, MotionEvent.ACTION_MOVE, 30, 5);
		touch(list, MotionEvent.ACTION_UP, 30, 5);
		assertTrue(list.getChildAt(0).getLeft() < 0);

		// Position 2 is expected to scroll item 2, which starts at x 80, to the left edge.
		send("{'Command':'UPDATE','Object':{'Name':'H1','Position':2}}");
		idleUntil(() -> list.getChildAt(2).getLeft() == 0);
		send("{'Command':'UPDATE','Object':{'Name':'H1','Data':[['a'],['b']]}}");
		idleUntil(() -> list.getChildCount() == 2);
		assertEquals("b", label(list, 1));
		send("{'Command':'UPDATE','Object':{'Name':'H1','Data':'Clear'}}");
		idleUntil(() -> list.getChildCount() == 0);
	}

	@Test
	public void vlistShowsRowsTapsAndUpdates() throws Exception {
		showDialog(screen("{'Type':'VLIST','Name':'V1','Height':'100'," + ROWS + ",'OnClick':[{'Command':'NOTIFY','Name':'V1'}]}"));
		PGSVList list = (PGSVList) view("V1");
		// Only rows that fit in the 100 px height are awaited as children, so the wait asks for
		// more than two rather than all ten.
		idleUntil(() -> list.getChildCount() > 2);
		assertEquals("r1", label(list, 1));

		tap(list, list.getChildAt(1));
		assertItemClicked("V1", "1", "ClickView", "Row");

		send("{'Command':'UPDATE','Object':{'Name':'V1','Position':4}}");
		// Both checks are needed: the first visible position says the list scrolled, and child 0
		// showing r4 says its rows were rebound.
		idleUntil(() -> list.getFirstVisiblePosition() == 4 && label(list, 0).equals("r4"));
		send("{'Command':'UPDATE','Object':{'Name':'V1','Data':[['a'],['b']]}}");
		idleUntil(() -> list.getChildCount() == 2 && label(list, 1).equals("b"));
		send("{'Command':'UPDATE','Object':{'Name':'V1','Data':'Clear'}}");
		idleUntil(() -> list.getChildCount() == 0);
	}

	@Test
	public void vlistWithoutATemplateShowsEmptyRows() throws Exception {
		// BaseView here is the string 'Row' rather than a layout object, and the list is still
		// expected to show one row for each data row and follow a Data update.
		showDialog(screen("{'Type':'VLIST','Name':'V1','Height':'100','BaseView':'Row','Data':[['a'],['b']]}"));
		PGSVList list = (PGSVList) view("V1");
		idleUntil(() -> list.getChildCount() == 2);
		send("{'Command':'UPDATE','Object':{'Name':'V1','Data':[['c']]}}");
		idleUntil(() -> list.getChildCount() == 1);
	}
}

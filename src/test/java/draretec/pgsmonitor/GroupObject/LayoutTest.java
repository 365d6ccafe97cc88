/*
 * Checks that GROUP objects in DIALOG frames become Android layouts with the properties their JSON
 * asks for, and that a PAGE layout moves between its pages. Each test sends a dialog through
 * showDialog, which returns once the app reports the dialog shown with a CHANGE. It then finds
 * views by their Name tag with view() and checks layout parameters, colours, children or the
 * displayed page. UPDATE frames drive text substitution and page moves. Page slides run on the
 * main looper's clock, so runUntil moves that clock forward while idleUntil only runs what is
 * already due.
 */
package draretec.pgsmonitor.GroupObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import draretec.pgsmonitor.AppTestBase;

/** Every GROUP layout built from a DIALOG frame, and the PAGE layout's moves. */
public class LayoutTest extends AppTestBase {

	/**
	 * The Name and the Text are the same string, so each text view shows which object it came
	 * from.
	 */
	static String textObject(String name) {
		return "{'Type':'TEXT','Name':'" + name + "','Text':'" + name + "'}";
	}

	/**
	 * A full-size LINEAR page holding one TEXT named after it plus "T": page("P2") holds the text
	 * object P2T.
	 */
	static String page(String name) {
		return "{'Type':'GROUP','Layout':'LINEAR','Name':'" + name + "','Width':'PARENT','Height':'PARENT','Objects':[" + textObject(name + "T") + "]}";
	}

	/**
	 * StartPage P2 names the second of the three pages, so the page view should first show child
	 * index 1.
	 */
	static final String PAGES = "{'Command':'DIALOG','Name':'Pages','TargetLayoutWidth':320,'TargetLayoutHeight':480,"
			+ "'Object':{'Layout':'PAGE','Name':'P','StartPage':'P2','Width':'PARENT','Height':'PARENT','Objects':["
			+ page("P1") + "," + page("P2") + "," + page("P3") + "]}}";

	/** Runs the main looper, moving its clock, until the condition holds. */
	void runUntil(BooleanSupplier condition) {
		// Each check first moves the looper's clock by 50 ms, so delayed posts such as a running
		// slide get their time even though idleUntil's own idle() runs only what is due now.
		idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.getAsBoolean();
		});
	}

	/**
	 * One dialog nests each layout type once, each with a property whose effect on the built view
	 * is then checked.
	 */
	@Test
	public void everyLayoutShowsAsItsPropertiesSay() throws Exception {
		showDialog("{'Command':'DIALOG','Name':'Layouts','TargetLayoutWidth':320,'TargetLayoutHeight':480,"
				+ "'Object':{'Layout':'LINEAR','Name':'V','Vertical':true,'Width':'PARENT','Height':'PARENT','Objects':["
				+ "{'Type':'GROUP','Layout':'LINEAR','Name':'H','Vertical':false,'Width':'PARENT','BGColor':'YELLOW','Objects':["
				+ "{'Type':'TEXT','Name':'H1','Text':'a','Weight':1},{'Type':'TEXT','Name':'H2','Text':'b','Weight':2}]},"
				+ "{'Type':'GROUP','Layout':'RELATIVE','Name':'R','Width':'PARENT','Height':'40px','Objects':["
				+ "{'Type':'TEXT','Name':'R1','Text':'r','PosX':30,'PosY':5}]},"
				+ "{'Type':'GROUP','Layout':'TABLE','Name':'TB','Width':'PARENT','Objects':[{'Type':'GROUP','Layout':'TROW','Name':'TR','Objects':["
				+ "{'Type':'TEXT','Name':'C0','Text':'c0','Span':2},{'Type':'TEXT','Name':'C1','Text':'c1','Stretch':true}]}]},"
				+ "{'Type':'GROUP','Layout':'SCROLL','Name':'S','Height':'30px','Objects':[" + textObject("S1") + "," + textObject("S2") + "]},"
				+ "{'Type':'GROUP','Layout':'HSCROLL','Name':'HS','Objects':[" + textObject("HS1") + "," + textObject("HS2") + "]},"
				+ "{'Type':'GROUP','Layout':'RADIO','Name':'RG','Vertical':true,'Objects':["
				+ "{'Type':'RADIOBTN','Name':'RB1','Text':'one'},{'Type':'RADIOBTN','Name':'RB2','Text':'two','Attr':'ON'}]},"
				+ "{'Type':'GROUP','Layout':'FRAME','Name':'F','Align':'RIGHT','Objects':[" + textObject("F1") + "]},"
				+ "{'Type':'GROUP','Layout':'PAGE','Name':'P','StartPage':'P2','Width':'PARENT','Height':'60px','Objects':["
				+ page("P1") + "," + page("P2") + "," + page("P3") + "]}]}}");

		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) view("V")).getOrientation());
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) view("H")).getOrientation());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view("H").getLayoutParams().width);
		// BGColor YELLOW is expected as opaque ARGB 0xFFFFFF00 on the group's background drawable.
		assertEquals(0xFFFFFF00, ((ColorDrawable) view("H").getBackground()).getColor());
		assertEquals(2f, ((LinearLayout.LayoutParams) view("H2").getLayoutParams()).weight, 0f);
		// A size given as '40px' is expected unchanged, as 40 pixels of layout height.
		assertEquals(40, view("R").getLayoutParams().height);
		// In a RELATIVE group, PosX 30 and PosY 5 are expected to become the left and top margins.
		RelativeLayout.LayoutParams r1 = (RelativeLayout.LayoutParams) view("R1").getLayoutParams();
		assertEquals(30, r1.leftMargin);
		assertEquals(5, r1.topMargin);
		assertEquals(2, ((TableRow.LayoutParams) view("C0").getLayoutParams()).span);
		// Stretch on C1, the row's second object, is checked as column index 1 being stretchable.
		assertTrue(((TableLayout) view("TB")).isColumnStretchable(1));
		// A ScrollView takes one direct child, so the two texts S1 and S2 must sit inside a single
		// child of S.
		assertEquals(1, ((ViewGroup) view("S")).getChildCount());
		assertEquals("HS1", ((HorizontalScrollView) view("HS")).getChildAt(0).getTag());
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) view("RG")).getOrientation());
		assertTrue(((android.widget.RadioButton) view("RB2")).isChecked());
		// The mask keeps only the horizontal part of the gravity, so a vertical gravity also set
		// on F does not break the check.
		assertEquals(Gravity.RIGHT, view("F").getForegroundGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(1, ((PGSPageSlideView) view("P")).getDisplayedChild());
	}

	/**
	 * Each layout type, and a TROW inside the TABLE, gets BGColor RED. The text T is then set to
	 * $OBJ(name,BGColor), and the app is expected to fill in the colour that object holds.
	 */
	@Test
	public void everyLayoutReportsTheBGColorItShows() throws Exception {
		String[] layouts = {"LINEAR", "RELATIVE", "TABLE", "SCROLL", "HSCROLL", "RADIO", "FRAME", "PAGE"};
		// T starts empty, so the first wait for non-empty text can only pass once the substitution
		// has been shown.
		StringBuilder groups = new StringBuilder("{'Type':'TEXT','Name':'T','Text':''}");
		for (String layout : layouts) {
			// A TABLE needs a row to hold, and that TROW carries its own BGColor, so row groups
			// are checked as well.
			groups.append(",{'Type':'GROUP','Layout':'" + layout + "','Name':'" + layout + "','BGColor':'RED'"
					+ (layout.equals("TABLE") ? ",'Objects':[{'Type':'GROUP','Layout':'TROW','Name':'TROW','BGColor':'RED'}]}" : "}"));
		}
		showDialog("{'Command':'DIALOG','Name':'Colours','Object':{'Layout':'LINEAR','Name':'V','Objects':[" + groups + "]}}");
		for (String name : new String[] {"LINEAR", "RELATIVE", "TABLE", "TROW", "SCROLL", "HSCROLL", "RADIO", "FRAME", "PAGE"}) {
			send("{'Command':'UPDATE','Object':{'Name':'T','Text':'$OBJ(" + name + ",BGColor)'}}");
			idleUntil(() -> !text("T").isEmpty());
			// The layout name is the failure message, so a failing assert names the layout that
			// reported a different colour.
			assertEquals(name, "RED", text("T"));
			// T is cleared and awaited empty before the next name, so the next wait cannot pass on
			// the previous layout's text.
			send("{'Command':'UPDATE','Object':{'Name':'T','Text':''}}");
			idleUntil(() -> text("T").isEmpty());
		}
	}

	/**
	 * A GROUP with the layout GRID, and one whose Weight 'heavy' is no number, are both expected
	 * to be dropped, leaving V with T1 alone. A dialog whose root cannot be built is expected to
	 * be answered with a CHANGE naming the dialog ERROR.
	 */
	@Test
	public void groupThatCannotBeBuiltIsLeftOut() throws Exception {
		showDialog("{'Command':'DIALOG','Name':'Main','Object':{'Layout':'LINEAR','Name':'V','Objects':["
				+ "{'Type':'GROUP','Layout':'GRID','Name':'G','Objects':[" + textObject("G1") + "]},"
				+ "{'Type':'GROUP','Layout':'LINEAR','Name':'W','Weight':'heavy'}," + textObject("T1") + "]}}");
		assertEquals("T1", text("T1"));
		assertEquals(1, ((ViewGroup) view("V")).getChildCount());
		send("{'Command':'DIALOG','Name':'Odd','Object':{'Layout':'GRID','Objects':[" + textObject("O1") + "]}}");
		assertEquals("ERROR", expect("CHANGE").getString("DialogName"));
	}

	/**
	 * Starting on P2 (index 1), Next goes to 2 and Prev back to 1. A drag from right to left then
	 * also brings in index 2.
	 */
	@Test
	public void pageMovesWithNextPrevAndSwipe() throws Exception {
		showDialog(PAGES);
		PGSPageSlideView pages = (PGSPageSlideView) view("P");
		// The page view needs a laid-out width before it can slide, and the drag below is sized
		// from that width.
		runUntil(() -> pages.getWidth() > 0);
		assertEquals(1, pages.getDisplayedChild());

		send("{'Command':'UPDATE','Object':{'Name':'P','Page':'Next'}}");
		runUntil(() -> pages.getDisplayedChild() == 2);
		send("{'Command':'UPDATE','Object':{'Name':'P','Page':'Prev'}}");
		runUntil(() -> pages.getDisplayedChild() == 1);

		// A finger drawn from right to left, below the page's text, brings in the next page.
		int w = pages.getWidth();
		// With w = 320 the finger goes down at x 300, moves in five 100 ms steps of 56 px (244,
		// 188, 132, 76 and 20), and lifts at 20.
		int y = pages.getHeight() - 10;
		long t = SystemClock.uptimeMillis();
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 20, y, 0));
		for (int i = 1; i <= 5; i++) {
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, w - 20 - i * (w - 40) / 5f, y, 0));
		}
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 20, y, 0));
		// After the swipe, P3's page text must be visible, not only the index changed.
		runUntil(() -> pages.getDisplayedChild() == 2);
		assertEquals(View.VISIBLE, view("P3").getVisibility());
	}

	/**
	 * The first dialog only checks that a touch and a Next on a PAGE with no pages pass without an
	 * error while the looper runs 300 ms. In the second, Prev and Next each land on the other
	 * page: index 1, then 0, then 1 again.
	 */
	@Test
	public void pageWithNoneOrTwoPagesTakesTouchAndNext() throws Exception {
		// A touch or a Page command on a page layout with no pages yet does nothing.
		showDialog("{'Command':'DIALOG','Name':'Empty','Object':{'Layout':'PAGE','Name':'E','Width':'PARENT','Height':'PARENT'}}");
		View empty = view("E");
		long t = SystemClock.uptimeMillis();
		empty.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		empty.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		send("{'Command':'UPDATE','Object':{'Name':'E','Page':'Next'}}");
		idleFor(300);

		// With two pages, each Next brings the other page in beside the one leaving.
		showDialog("{'Command':'DIALOG','Name':'Two','TargetLayoutWidth':320,'TargetLayoutHeight':480,"
				+ "'Object':{'Layout':'PAGE','Name':'P','Width':'PARENT','Height':'PARENT','Objects':[" + page("P1") + "," + page("P2") + "]}}");
		PGSPageSlideView pages = (PGSPageSlideView) view("P");
		runUntil(() -> pages.getWidth() > 0);
		send("{'Command':'UPDATE','Object':{'Name':'P','Page':'Prev'}}");
		runUntil(() -> pages.getDisplayedChild() == 1);
		send("{'Command':'UPDATE','Object':{'Name':'P','Page':'Next'}}");
		runUntil(() -> pages.getDisplayedChild() == 0);
		send("{'Command':'UPDATE','Object':{'Name':'P','Page':'Next'}}");
		// Once slideRunnable is set the slide is under way, and the incoming P2 must already be
		// visible beside the page that is leaving.
		idleUntil(() -> pages.slideRunnable != null);
		assertEquals(View.VISIBLE, view("P2").getVisibility());
		runUntil(() -> pages.getDisplayedChild() == 1);
	}
}

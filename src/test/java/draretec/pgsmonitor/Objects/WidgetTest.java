/*
 * Tests that the simple objects a DIALOG frame describes are built with the properties it gives,
 * report user actions as CONDITION frames, and change under UPDATE and ADD. Most tests show the
 * shared SCREEN and read views back by name, through Android getters, through the objects'
 * getValue strings, or by reflection into a progress bar's fill drawable. One test drives real
 * touch events through the slide bar while advancing the main looper by hand. Another captures
 * drawing through Canvas subclasses, and the last calls the size, colour, gravity and spacing
 * parsers directly with a fixed 320x480 base.
 */
package draretec.pgsmonitor.Objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import draretec.pgsmonitor.AppTestBase;
import draretec.pgsmonitor.PGSCommand;
import draretec.pgsmonitor.PGSSize;
import draretec.pgsmonitor.ViewBuilder;

/** The simple objects built from a DIALOG frame: what they show, what they report, UPDATE. */
public class WidgetTest extends AppTestBase {

	/**
	 * Takes one %s for the object name. It is used both inside object() and on its own as the
	 * slide bar's OnTouch, OnSlide and OnRelease command.
	 */
	static final String NOTIFY = "{'Command':'NOTIFY','Name':'%s'}";

	/**
	 * Builds an object whose OnClick list holds a NOTIFY of its own name, with more appended raw,
	 * so more must start with a comma. For example, object("TOGGLE", "TG", ",'TextOn':'On'") gives
	 * {'Type':'TOGGLE','Name':'TG','OnClick':[{'Command':'NOTIFY','Name':'TG'}],'TextOn':'On'}.
	 */
	static String object(String type, String name, String more) {
		// name is passed twice: once for the object's Name and once for the %s inside NOTIFY; more
		// fills the last %s.
		return String.format("{'Type':'%s','Name':'%s','OnClick':[" + NOTIFY + "]%s}", type, name, name, more);
	}

	/**
	 * Root holds ten direct children: T, E, B, IB, CB, TG, RG, PR, SB and M. The radio group
	 * counts as one child, and updateChangesEachKindOfValue relies on that count. R1's NOTIFY
	 * names the group's Alias Choice rather than an object Name.
	 */
	static final String SCREEN = "{'Command':'DIALOG','Name':'Widgets','TargetLayoutWidth':320,'TargetLayoutHeight':480,"
			+ "'Object':{'Layout':'LINEAR','Name':'Root','Vertical':true,'Width':'PARENT','Height':'PARENT','Objects':["
			+ "{'Type':'TEXT','Name':'T','Text':'Hello','TColor':'RED','BGColor':'BLUE','TAlign':'RIGHT|BOTTOM',"
			+ "'Width':'100px','Height':'30px','Padding':'[1px,2px,3px,4px]','Margin':'[5px,6px,7px,8px]'},"
			+ "{'Type':'EDIT','Name':'E','Text':'typed','InputType':'Number'},"
			+ "{'Type':'BUTTON','Name':'B','Text':'Go'},"
			+ "{'Type':'IMAGEBTN','Name':'IB','Width':'40px','Height':'40px'},"
			+ object("CHECKBOX", "CB", ",'Text':'Check','Attr':'ON'") + ","
			+ object("TOGGLE", "TG", ",'TextOn':'On','TextOff':'Off'") + ","
			+ "{'Type':'GROUP','Layout':'RADIO','Name':'RG','Alias':'Choice','Objects':["
			+ "{'Type':'RADIOBTN','Name':'R1','Text':'One','OnClick':[{'Command':'NOTIFY','Alias':'Choice'}]},"
			+ "{'Type':'RADIOBTN','Name':'R2','Text':'Two','Attr':'ON'}]},"
			+ "{'Type':'PROGRESS','Name':'PR','Value':40},"
			+ "{'Type':'SLIDEBAR','Name':'SB','Value':30,'Width':'200px','OnTouch':" + String.format(NOTIFY, "SB")
			+ ",'OnSlide':" + String.format(NOTIFY, "SB") + ",'OnRelease':" + String.format(NOTIFY, "SB") + "},"
			+ "{'Type':'METER','Name':'M','Value':45,'Pattern':'HORIZONTAL'}]}}";

	/**
	 * Checkbox, toggle and radio views are all CompoundButtons, so one cast serves them all.
	 */
	boolean checked(String name) {
		return ((CompoundButton) view(name)).isChecked();
	}

	/** The level of the bar's fill drawable, 0 to 10000, which is what the user sees filled. */
	int level(String name) throws Exception {
		// progressDrawable is a private field of PGSProgressBar and is read by reflection, so
		// renaming that field breaks this helper; the slide bar's value is read through the same
		// field.
		Field fill = PGSProgressBar.class.getDeclaredField("progressDrawable");
		fill.setAccessible(true);
		return ((Drawable) fill.get(view(name))).getLevel();
	}

	/** The object of this name in the frame's Objects. */
	@Test
	public void everyObjectShowsAsItsPropertiesSay() throws Exception {
		showDialog(SCREEN);
		TextView t = (TextView) view("T");
		assertEquals("Hello", text("T"));
		assertEquals(Color.RED, t.getCurrentTextColor());
		assertEquals(Color.BLUE, ((ColorDrawable) t.getBackground()).getColor());
		// getAbsoluteGravity turns START and END into LEFT and RIGHT for a left-to-right layout,
		// so the check holds whichever form the view stores.
		assertEquals(Gravity.RIGHT | Gravity.BOTTOM, Gravity.getAbsoluteGravity(t.getGravity(), View.LAYOUT_DIRECTION_LTR));
		assertEquals(100, t.getLayoutParams().width);
		assertEquals(30, t.getLayoutParams().height);
		// Padding and Margin come back as comma-joined pixel numbers, with no brackets or units.
		assertEquals("1,2,3,4", ((PGSText) t).getValue("Padding"));
		assertEquals("5,6,7,8", ((PGSText) t).getValue("Margin"));
		assertEquals("typed", text("E"));
		// InputType 'Number' maps to the number input class.
		assertEquals(InputType.TYPE_CLASS_NUMBER, ((TextView) view("E")).getInputType());
		assertEquals("Go", text("B"));
		assertTrue(view("IB") instanceof ImageButton);
		assertEquals(40, view("IB").getLayoutParams().width);
		assertEquals("Check", text("CB"));
		assertTrue(checked("CB"));
		// The toggle gives no Attr, so it starts off and shows TextOff.
		assertFalse(checked("TG"));
		assertEquals("Off", text("TG"));
		assertEquals("One", text("R1"));
		// R2 starts checked because of its Attr ON.
		assertTrue(checked("R2"));
		// Fill level is Value times 100: Value 40 gives 4000 here, the slide bar's 30 gives 3000,
		// and 75 gives 7500 in a later test.
		assertEquals(4000, level("PR"));
		assertEquals(3000, level("SB"));
		// The meter reports its Value and Pattern as strings.
		assertEquals("45", ((PGSMeter) view("M")).getValue("Value"));
		assertEquals("HORIZONTAL", ((PGSMeter) view("M")).getValue("Pattern"));
	}

	@Test
	public void userActionsAreReportedAsCondition() throws Exception {
		showDialog(SCREEN);
		// The checkbox started ON, so one click flips it and reports OFF.
		view("CB").performClick();
		JSONObject condition = expect("CONDITION");
		assertEquals("Clicked", condition.getString("ActionType"));
		assertEquals("OFF", reported(condition, "CB", "Attr"));

		view("TG").performClick();
		// The toggle turns on, and its shown text switches to TextOn.
		assertEquals("ON", reported(expect("CONDITION"), "TG", "Attr"));
		assertEquals("On", text("TG"));

		// R1's NOTIFY names the Alias Choice, so the report is filed under the group RG with the
		// chosen button's name and text.
		view("R1").performClick();
		condition = expect("CONDITION");
		assertEquals("R1", reported(condition, "RG", "RadioName"));
		assertEquals("One", reported(condition, "RG", "RadioText"));
		// Choosing R1 unchecks R2 in the same group.
		assertFalse(checked("R2"));

		// Touch, slide and release on the bar; a Value and a size the server set are not reported.
		send("{'Command':'UPDATE','Object':{'Name':'SB','Value':60,'Width':'180px'}}");
		PGSSlideBar bar = (PGSSlideBar) view("SB");
		// Each try advances the main looper by 50 ms so that the posted relayout from the UPDATE
		// can run.
		idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return bar.getWidth() == 180;
		});
		// Touches at mid-height so every event lands inside the bar.
		int y = bar.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// A down event at half of 180 pixels reports 50, so the touch position, not the server's
		// 60, sets the value.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
		condition = expect("CONDITION");
		assertEquals("SlideMoved", condition.getString("ActionType"));
		// For a down event, SlideMoved is reported before SlideTouched.
		assertEquals("50", reported(condition, "SB", "Value"));
		assertEquals("SlideTouched", expect("CONDITION").getString("ActionType"));
		// Moves to the last pixel, 179 of 180, which the bar reports as 100.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() - 1f, y, 0));
		// Advances 150 ms so that a delayed slide report is delivered before it is awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		condition = expect("CONDITION");
		assertEquals("SlideMoved", condition.getString("ActionType"));
		assertEquals("100", reported(condition, "SB", "Value"));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, bar.getWidth() - 1f, y, 0));
		assertEquals("SlideReleased", expect("CONDITION").getString("ActionType"));
	}

	/** The background, alignment and text colour a CONDITION reports, and the text size shown. */
	@Test
	@Config(qualifiers = "xhdpi")
	public void reportedLookIsWhatIsShown() throws Exception {
		// NotifyList picks which values each object reports. look adds text colour and alignment,
		// while bg reports only the background.
		String look = ",'Alias':'Look','NotifyList':'Name,BGColor,TAlign,TColor','BGColor':'BLUE','TColor':'RED',"
				+ "'TAlign':'RIGHT|BOTTOM','TSize':'10pt'";
		String bg = ",'Alias':'Look','NotifyList':'Name,BGColor','BGColor':'BLUE'";
		showDialog("{'Command':'DIALOG','Name':'Look','Object':{'Layout':'LINEAR','Vertical':true,'Objects':["
				+ "{'Type':'TEXT','Name':'T','Text':'t'" + look + "},"
				+ "{'Type':'TOGGLE','Name':'TG','TextOn':'on','TextOff':'off'" + look + "},"
				+ "{'Type':'GROUP','Layout':'RADIO','Name':'RG','Objects':[{'Type':'RADIOBTN','Name':'R','Text':'r'" + look + "}]},"
				+ "{'Type':'EDIT','Name':'E','Text':'e','TSize':'10pt'" + bg + "},"
				+ "{'Type':'PROGRESS','Name':'PR'" + bg + "},{'Type':'SLIDEBAR','Name':'SB'" + bg + "},"
				+ "{'Type':'PULLDOWN','Name':'PD','Data':['x','y']" + bg + "},"
				+ "{'Type':'VLIST','Name':'V','Height':'100'," + ListsJobsTest.ROWS + bg + "},"
				+ "{'Type':'HLIST','Name':'HL','Width':'100'," + ListsJobsTest.ROWS + bg + "},"
				+ "{'Type':'GRID','Name':'GR'," + ListsJobsTest.ROWS + bg + "},"
				+ "{'Type':'CHECKBOX','Name':'C','Text':'c'" + look + "},{'Type':'IMAGEBTN','Name':'IB'" + bg + "},"
				+ "{'Type':'METER','Name':'M'" + bg + "},{'Type':'GRAPH','Name':'GA','Height':'100px'" + bg + "},"
				+ "{'Type':'PICTURE','Name':'PI'" + bg + "},"
				+ "{'Type':'BUTTON','Name':'B','Text':'Go','TSize':'10pt','OnClick':[{'Command':'NOTIFY','Alias':'Look'}]" + bg + "}]}}");
		// The button's NOTIFY names the Alias Look that every object shares, so one click reports
		// them all in a single CONDITION.
		view("B").performClick();
		JSONObject condition = expect("CONDITION");
		for (String name : new String[] {"T", "TG", "R", "E", "PR", "SB", "PD", "V", "HL", "GR", "C", "IB", "M", "GA", "PI", "B"}) {
			// The name is the assertion message, so a failure says which object reported the wrong
			// colour.
			assertEquals(name, "BLUE", reported(condition, name, "BGColor"));
		}
		for (String name : new String[] {"T", "TG", "R", "C"}) {
			// TAlign is reported with commas in the order given, unlike gravityToString, which
			// reorders and uses a bar.
			assertEquals(name, "RIGHT,BOTTOM", reported(condition, name, "TAlign"));
			assertEquals(name, "RED", reported(condition, name, "TColor"));
		}
		// 10pt is 20 pixels of text on any screen.
		for (String name : new String[] {"T", "TG", "R", "E", "C", "B"}) {
			assertEquals(name, 20f, ((TextView) view(name)).getTextSize(), 0.01f);
		}
	}

	/** The colour of the label a toggle or radio button draws over its own images. */
	@Test
	public void imageButtonsDrawTheirLabelInTheTextColour() throws Exception {
		// The images are in the app's file cache and good for an hour, as a PUTFILE leaves them.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// One blank 20x20 PNG is written under both file names.
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		for (String file : new String[] {"label-off.png", "label-on.png"}) {
			// getFileStreamPath points into the app's private files directory, where a received
			// file would be kept.
			Files.write(activity.getFileStreamPath(file).toPath(), png.toByteArray());
			// With both files already present, the test answers no GETFILE.
			activity.getFileStreamPath(file).setLastModified(System.currentTimeMillis() + 3600000);
		}
		String images = ",'TColor':'RED','FileSource':'STATION','FileOff':'label-off.png','FileOn':'label-on.png'";
		showDialog("{'Command':'DIALOG','Name':'Images','Object':{'Layout':'LINEAR','Vertical':true,'Objects':["
				+ "{'Type':'TOGGLE','Name':'TG','TextOn':'on','TextOff':'off'" + images + "},"
				+ "{'Type':'GROUP','Layout':'RADIO','Name':'RG','Objects':[{'Type':'RADIOBTN','Name':'R','Text':'r'" + images + "}]}]}}");
		// Each value is the Paint colour of the last drawText call made while the view draws
		// itself.
		assertEquals(Color.RED, drawnTextColour(view("TG")));
		assertEquals(Color.RED, drawnTextColour(view("R")));
	}

	/** The colour of the text the view draws itself, 0 if it draws none. */
	static int drawnTextColour(View view) {
		// A one-element array lets the anonymous Canvas store a value from inside its override.
		int[] colour = {0};
		// The Canvas has no bitmap, and only the four-argument String drawText is overridden, so
		// text drawn through any other overload is not seen and leaves 0.
		view.draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				// Overwritten on every call, so the last text drawn wins.
				colour[0] = paint.getColor();
			}
		});
		return colour[0];
	}

	@Test
	public void updateChangesEachKindOfValue() throws Exception {
		showDialog(SCREEN);
		// A single UPDATE carries an Objects array that changes seven objects at once.
		send("{'Command':'UPDATE','Objects':[{'Name':'T','Text':'Bye'},{'Name':'PR','Value':75},"
				+ "{'Name':'CB','Attr':'OFF'},{'Name':'B','BGColor':'10,20,30'},{'Name':'E','Hide':true},"
				+ "{'Name':'TG','Disable':true},{'Name':'M','Value':90}]}");
		// Waits only for the text; the other six changes travel in the same frame and are checked
		// once it has arrived.
		idleUntil(() -> "Bye".equals(text("T")));
		assertEquals(7500, level("PR"));
		assertFalse(checked("CB"));
		// BGColor also accepts decimal r,g,b numbers.
		assertEquals(Color.rgb(10, 20, 30), ((ColorDrawable) view("B").getBackground()).getColor());
		// Hide gives INVISIBLE rather than GONE, so the edit field keeps its space in the layout.
		assertEquals(View.INVISIBLE, view("E").getVisibility());
		assertFalse(view("TG").isEnabled());
		assertEquals("90", ((PGSMeter) view("M")).getValue("Value"));

		// An object sent again under its name is updated in place, not added.
		send("{'Command':'ADD','Name':'Root','Objects':[{'Type':'IMAGEBTN','Name':'IB','Width':'90px'}]}");
		// The width changes from 40px to 90px on the existing button.
		idleUntil(() -> view("IB").getLayoutParams().width == 90);
		// Still ten children, the same count as in SCREEN.
		assertEquals(10, ((ViewGroup) view("Root")).getChildCount());

		// New icon files for a radio button are fetched.
		send("{'Command':'UPDATE','Object':{'Name':'R1','FileSource':'STATION','FileOff':'off.png','FileOn':'on.png'}}");
		// Only the request for FileOff is checked.
		assertEquals("off.png", expect("GETFILE").getString("File"));
	}

	@Test
	public void sizeColourGravityAndSpacingRules() throws Exception {
		PGSCommand command = activity.command;
		// baseWidth and baseHeight are static, so they affect every PGSSize built after this
		// point. The pu and bare-number cases below divide by 320 and 480.
		PGSCommand.baseWidth = 320;
		PGSCommand.baseHeight = 480;
		// The fraction is cut off, so 12.5px gives 12 pixels.
		assertEquals(12, new PGSSize(command).parseSize("12.5px").getHorizontal());
		// pu scales by screen width over 320; for example, 10pu on a 640-wide screen gives 20.
		assertEquals(10 * command.screenWidth / 320, new PGSSize(command).parseSize("10pu").getHorizontal());
		// A bare number scales vertically by screen height over 480.
		assertEquals(10 * command.screenHeight / 480, new PGSSize(command).parseSize("10").getVertical());
		// A point is dpi / 72 pixels, computed in integers.
		assertEquals(10 * command.dpi / 72, new PGSSize(command).parseSize("10pt").getHorizontal());
		// 25.4 mm is one inch, which is exactly dpi pixels.
		assertEquals(command.dpi, new PGSSize(command).parseSize("25.4mm").getVertical());
		// 72 points and one inch must agree as float pixels.
		assertEquals(new PGSSize(command).parseSize("72pt").toPixels(), new PGSSize(command).parseSize("25.4mm").toPixels(), 0.01f);
		// dp uses densityPercent, so a value of 100 gives 10 pixels for 10dp.
		assertEquals(10 * command.densityPercent / 100, new PGSSize(command).parseSize("10dp").getHorizontal());
		// PARENT and content give -1 and -2, the values of Android's MATCH_PARENT and
		// WRAP_CONTENT. The lower-case content shows that keywords match regardless of case.
		assertEquals(-1, new PGSSize(command).parseSize("PARENT").getHorizontal());
		assertEquals(-2, new PGSSize(command).parseSize("content").getVertical());

		assertEquals(Color.CYAN, PGSCommand.parseColor("CYAN"));
		assertEquals(Color.rgb(1, 2, 3), PGSCommand.parseColor("1,2,3"));
		assertEquals("MAGENTA", ViewBuilder.colorToName(Color.MAGENTA));
		// A colour without a name comes back as #AARRGGBB hex.
		assertEquals("#FF010203", ViewBuilder.colorToName(Color.rgb(1, 2, 3)));
		TextView v = new TextView(activity);
		v.setBackgroundColor(Color.GREEN);
		// NOCOLOUR leaves the existing green background in place.
		PGSCommand.applyBackgroundColor(v, "NOCOLOUR");
		assertEquals(Color.GREEN, ((ColorDrawable) v.getBackground()).getColor());

		int gravity = PGSCommand.parseGravity("CENTER|MIDDLE");
		// CENTER together with MIDDLE combines to Gravity.CENTER.
		assertEquals(Gravity.CENTER, gravity);
		// The vertical part is printed first, so the string does not keep its input order.
		assertEquals("MIDDLE|CENTER", PGSCommand.gravityToString(gravity));
		assertEquals("BOTTOM|RIGHT", PGSCommand.gravityToString(PGSCommand.parseGravity("RIGHT|BOTTOM")));

		// MarginLayoutParams gives applyMargins the margin fields it needs.
		v.setLayoutParams(new ViewGroup.MarginLayoutParams(10, 10));
		// Padding accepts brackets and margins work without them. The order is left, top, right,
		// bottom, so right padding is 3 and bottom margin is 8.
		command.applyPadding(v, "[1px,2px,3px,4px]");
		command.applyMargins(v, "5px,6px,7px,8px");
		assertEquals(3, v.getPaddingRight());
		assertEquals(8, ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).bottomMargin);
	}
}

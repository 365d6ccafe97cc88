/*
 * Checks the rules under the list objects: how a VLIST row template binds prefixed placeholders to
 * row data, how GRID cells take their style from the Header entry of their column, and that a
 * PGSGridView comes back whole from a Parcel. screen() wraps the objects in a full-screen vertical
 * LINEAR dialog. byAlias() finds a row's views by their alias tag rather than by Name, since
 * template views are found by alias here.
 */
package draretec.pgsmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Color;
import android.os.Parcel;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import draretec.pgsmonitor.Objects.PGSGridView;

/** The rules under the lists: placeholder binding of rows, the grid's cell styles and its parcel. */
public class ListsRulesTest extends AppTestBase {

	static String screen(String objects) {
		return "{'Command':'DIALOG','Name':'Main','TargetLayoutWidth':320,'TargetLayoutHeight':480,"
				+ "'Object':{'Layout':'LINEAR','Vertical':true,'Width':'PARENT','Height':'PARENT','Objects':[" + objects + "]}}";
	}

	/**
	 * Depth-first and pre-order, so the first view carrying the alias wins. It returns null when
	 * no view has it, and text() would then throw a NullPointerException.
	 */
	static TextView byAlias(View view, String alias) {
		if (alias.equals(view.getTag(R.integer.TAGOBJ_ALIAS))) return (TextView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = byAlias(((ViewGroup) view).getChildAt(i), alias);
			if (found != null) return found;
		}
		return null;
	}

	static String text(View row, String alias) {
		return byAlias(row, alias).getText().toString();
	}

	/**
	 * With Prefix '#', '#0' binds column 0 and '#1' binds column 1, and TColor '#2' reads
	 * '0,0,255', which is expected as blue. A bare '#' and '__COL0' stay as literal text. Row
	 * ['z'] has no column 1, so B keeps '#1'.
	 */
	@Test
	public void rowValuesAreBoundByPrefixToTheAliasedViews() throws Exception {
		// Alias after or before its binding, in a nested group; a bare prefix and the default
		// prefix are no bindings here; row 1 is too short for column 1.
		showDialog(screen("{'Type':'VLIST','Name':'V1','Height':'PARENT','Prefix':'#','BaseView':{'Layout':'LINEAR','Objects':["
				+ "{'Type':'TEXT','Text':'#0','Alias':'A'},"
				+ "{'Type':'GROUP','Layout':'LINEAR','Objects':[{'Type':'TEXT','Alias':'B','Text':'#1','TColor':'#2'}]},"
				+ "{'Type':'TEXT','Alias':'C','Text':'#'},{'Type':'TEXT','Alias':'D','Text':'__COL0'}]},"
				+ "'Data':[['x','y','0,0,255'],['z']]}"));
		ViewGroup list = (ViewGroup) view("V1");
		idleUntil(() -> list.getChildCount() == 2);
		View row0 = list.getChildAt(0), row1 = list.getChildAt(1);
		assertEquals("x", text(row0, "A"));
		assertEquals("y", text(row0, "B"));
		assertEquals(Color.BLUE, byAlias(row0, "B").getCurrentTextColor());
		assertEquals("#", text(row0, "C"));
		assertEquals("__COL0", text(row0, "D"));
		assertEquals("z", text(row1, "A"));
		assertEquals("#1", text(row1, "B"));
	}

	@Test
	public void gridCellsTakeTheirColumnsHeaderStyle() throws Exception {
		// With three columns, child 3 is row 1, column 0 ('d'), styled by the first Header entry.
		// Child 4 ('e') has the entry with the unreadable TColor NOPE and is expected to fall back
		// to the default style.
		showDialog(screen("{'Type':'GRID','Name':'G1','Columns':3,'Data':[['a','b','c'],['d','e','f']],'Header':["
				+ "{'TAlign':'LEFT|MIDDLE','TColor':'RED','Clickable':true,'Margin':'1,2,3,4'},{'TColor':'NOPE'}]},"
				+ "{'Type':'GRID','Name':'G2','Columns':3}"));
		PGSGridView grid = (PGSGridView) view("G1"), empty = (PGSGridView) view("G2");
		idleUntil(() -> grid.getChildCount() == 6 && empty.getChildCount() == 3);
		PGSGridAdapter adapter = (PGSGridAdapter) grid.getAdapter();
		TextView styled = (TextView) grid.getChildAt(3), plain = (TextView) grid.getChildAt(4);
		assertEquals(Gravity.LEFT | Gravity.CENTER_VERTICAL, styled.getGravity());
		assertEquals(Color.RED, styled.getCurrentTextColor());
		assertSame(adapter.activeDrawable, styled.getBackground());
		// The expected paddings come from PGSSize, so Margin '1,2,3,4' is checked in converted
		// pixels: left from "1" and bottom from "4".
		PGSSize size = new PGSSize(activity.command);
		assertEquals(size.parseSize("1").getHorizontal(), styled.getPaddingLeft());
		assertEquals(size.parseSize("4").getVertical(), styled.getPaddingBottom());

		assertEquals(Gravity.CENTER, plain.getGravity());
		assertEquals(Color.BLACK, plain.getCurrentTextColor());
		assertSame(adapter.inactiveDrawable, plain.getBackground());
		// The default cell padding is checked as raw pixels, 5 on the left and 2 on top.
		assertEquals(5, plain.getPaddingLeft());
		assertEquals(2, plain.getPaddingTop());
		// A grid with no Data shows one empty row.
		assertEquals("", ((TextView) empty.getChildAt(2)).getText().toString());
	}

	/**
	 * The grid is written to a parcel and read back through CREATOR. setDataPosition(0) rewinds
	 * the parcel so reading starts where writing began.
	 */
	@Test
	public void gridWithoutColumnHeightComesBackFromAParcel() throws Exception {
		showDialog(screen("{'Type':'GRID','Name':'G1','Columns':2,'Data':[['a','b'],['c','d']]}"));
		Parcel parcel = Parcel.obtain();
		((PGSGridView) view("G1")).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		PGSGridView copy = (PGSGridView) PGSGridView.CREATOR.createFromParcel(parcel);
		// Nothing left to read means the reader took exactly what writeToParcel wrote.
		assertEquals(0, parcel.dataAvail());
		assertEquals(2, ((PGSGridAdapter) copy.getAdapter()).getColumnCount());
		// Items are row-major: item 3 of [['a','b'],['c','d']] is row 1, column 1, "d".
		assertEquals("d", copy.getAdapter().getItem(3));
		parcel.recycle();
	}
}

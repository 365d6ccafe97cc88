/*
 * Holds one grid column's display settings: clickability, gravity, ARGB text and background
 * colors, and four padding values in left, top, right, bottom order.
 */
package draretec.pgsmonitor;

import android.view.Gravity;

final class PGSCellStyle {
	final PGSGridAdapter adapter;
	public boolean clickable;
	public int gravity;
	public int textColor;
	public int backgroundColor;
	int[] padding;

	public PGSCellStyle(final PGSGridAdapter parent) {
		adapter= parent;
		padding= null;
		padding= new int[4];
		clickable= false;
		gravity= Gravity.CENTER;
		textColor= 0xFF000000;
		backgroundColor= 0x00000000;
		padding[0]= 5;
		padding[1]= 2;
		padding[2]= 5;
		padding[3]= 2;
	}
}

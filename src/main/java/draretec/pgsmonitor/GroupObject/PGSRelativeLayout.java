/*
 * Turns a RelativeLayout into a container the command layer drives by string keys, covering size,
 * padding, margins, colour, gravity, visibility and enable state. Width, height and weight live in
 * stored specs, and each change rebuilds the layout params from all three through PGSLayoutHelper.
 * writeToParcel saves the layout type with a popup offset, the specs, weight, gravity, padding and
 * the children, and the Parcel constructor reads them back in the same order. Enable, clear and
 * removeItem pass to the children, and each child must implement ItemSource.
 */
package draretec.pgsmonitor.GroupObject;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Objects;

import draretec.pgsmonitor.ItemSource;
import draretec.pgsmonitor.PGSLayoutHelper;
import draretec.pgsmonitor.PGSMonitorActivity;
import draretec.pgsmonitor.PGSSize;
import draretec.pgsmonitor.PGSSource;
import draretec.pgsmonitor.ViewBuilder;

public class PGSRelativeLayout extends RelativeLayout implements Parcelable, ItemSource{
	private final String logPrefix = "PG@PGSRelativeLayout:";
	/**
	 * Layout type without the popup offset; it is reused by createLayoutParams on every size or
	 * weight change.
	 */
	private int layoutType;
	/**
	 * Fixed at construction and turned back into the offset when parcelled.
	 */
	private boolean popup = false;
	/**
	 * parseSize changes these in place, and clear restores the size from them.
	 */
	private PGSSize heightSpec, widthSpec;
	private float weight;
	/**
	 * Kept even when not positive, so getValue("Align") and the parcel return it, but setGravity
	 * is called only for positive values.
	 */
	private int gravity;
	
	public PGSRelativeLayout(Context ctx, int LayoutType, PGSSize width, PGSSize height, float weight) {
		super(ctx);
		// a layout type offset by 100 marks a popup
		if (LayoutType >= 99) { LayoutType -= 100; this.popup = true; }
		// Example: LayoutType 101 becomes 1 with popup true. Only the reduced value is kept; the
		// parcel gets the offset back.
		this.layoutType = LayoutType;
		this.widthSpec = width; this.heightSpec = height; this.weight = weight;
		// A null result leaves the current params alone.
		ViewGroup.LayoutParams lp = PGSLayoutHelper.createLayoutParams(layoutType, width, height, weight);
		if (lp != null) this.setLayoutParams(lp);
	}
	/**
	 * Reads the layout type, width and height int pairs, weight, gravity, four paddings, then the
	 * children, in writeToParcel's order. ctx must be a PGSMonitorActivity with a non-null
	 * command, or the cast or requireNonNull throws.
	 */
	public PGSRelativeLayout(Context ctx, Parcel in) {
		this (ctx, in.readInt(),
				new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)ctx).command), in.readInt(), in.readInt()),
				new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)ctx).command), in.readInt(), in.readInt()),
				in.readFloat()
		);
		this.gravity = in.readInt();
		if (this.gravity > 0) this.setGravity(this.gravity);
		// Arguments are read left to right, so they come out as left, top, right, bottom, as
		// written.
		this.setPadding(in.readInt(), in.readInt(), in.readInt(), in.readInt());
		PGSLayoutHelper.readChildren(this, in);
	}
	
	@Override
	public final int getTypeCode() { return 1; }
	
	@Override
	public final int setValue(String key, String value) {
		try {
			if (key.compareTo("Name") == 0) this.setTag(value);
			else if (key.compareTo("Type") == 0) ;
			else if (key.compareTo("Layout") == 0) ;
			else if (key.compareTo("Width") == 0) {
				// Rebuilding from both specs and the weight keeps the height as it was.
				this.widthSpec.parseSize(value);
				ViewGroup.LayoutParams lp = PGSLayoutHelper.createLayoutParams(layoutType, widthSpec, heightSpec, weight);
				if (lp != null) this.setLayoutParams(lp);
			}
			else if (key.compareTo("Height") == 0) {
				this.heightSpec.parseSize(value);
				ViewGroup.LayoutParams lp = PGSLayoutHelper.createLayoutParams(layoutType, widthSpec, heightSpec, weight);
				if (lp != null) this.setLayoutParams(lp);
			}
			else if (key.compareTo("Weight") == 0) {
				// A parse failure stops before the assignment, so the weight and params stay as
				// they were.
				this.weight = Float.parseFloat(value);
				ViewGroup.LayoutParams lp = PGSLayoutHelper.createLayoutParams(layoutType, widthSpec, heightSpec, weight);
				if (lp != null) this.setLayoutParams(lp);
			}
			else if (key.compareTo("Padding") == 0) PGSMonitorActivity.instance.command.applyPadding(this, value);
			else if (key.compareTo("Margin") == 0) PGSMonitorActivity.instance.command.applyMargins(this, value);
			else if (key.compareTo("BGColor") == 0) PGSMonitorActivity.instance.command.applyBackgroundColor(this, value);
			else if (key.compareTo("Align") == 0) {
				// Stored before the positive check, so a 0 result still replaces the previous
				// value.
				gravity = PGSMonitorActivity.instance.command.parseGravity(value);
				if (gravity > 0) this.setGravity(gravity);
			}
			else if (key.compareTo("Hide") == 0) this.setVisibility(Boolean.parseBoolean(value) ? View.INVISIBLE : View.VISIBLE);
			else if (key.compareTo("Disable") == 0) this.setEnabled(Boolean.parseBoolean(value) ? false : true);
		} catch (NumberFormatException ex) { }
		// 0 for every key, including keys that were ignored or failed.
		return 0;
	}
	
	@Override
	public final String getValue(String key) {
		// Keys with no branch give null.
		String r = null;
		if (key.compareTo("Popup") == 0) r = popup ? "true" : "false";
		else if (key.compareTo("KeyList") == 0) r = "NotifyList,Name,Align,Type,Layout,Value,Width,Height,Weight,Padding,Margin,Hide,Disable,BGColor";
		else if (key.compareTo("Name") == 0) r = (String)this.getTag();
		else if (key.compareTo("Type") == 0) r = "GROUP";
		else if (key.compareTo("Layout") == 0) r = "RELATIVE";
		else if (key.compareTo("Width") == 0) r = Integer.toString(this.getWidth());
		else if (key.compareTo("Height") == 0) r = Integer.toString(this.getHeight());
		else if (key.compareTo("Weight") == 0) r = Float.toString(this.weight);
		else if (key.compareTo("Padding") == 0) r = String.format("%d,%d,%d,%d", this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), this.getPaddingBottom());
		else if (key.compareTo("Margin") == 0) {
			// Throws if the current params are not MarginLayoutParams.
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
			r = String.format("%d,%d,%d,%d", lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin);
		}
		else if (key.compareTo("Hide") == 0) r = Boolean.toString(!this.isShown());
		else if (key.compareTo("Disable") == 0) r = Boolean.toString(this.isEnabled() ? false : true);
		else if (key.compareTo("BGColor") == 0) r = ViewBuilder.backgroundColorName(this);
		else if (key.compareTo("Align") == 0) r = PGSMonitorActivity.instance.command.gravityToString(this.gravity);
		return r;
	}

	@Override
	public final void addItem(String Name, int res, Drawable image) { }

	@Override
	public final void setSource(PGSSource i) { }

	@Override
	public final void clear() {
		this.getLayoutParams().width = this.widthSpec.getHorizontal();
		this.getLayoutParams().height = this.heightSpec.getVertical();
		for (int i=0; i<this.getChildCount(); i++) {
			((ItemSource)this.getChildAt(i)).clear();
		}
	}

	@Override
	public final void removeItem(String Name) {
		// The group holds no items, so removal only goes to the children.
		for (int i=0; i<this.getChildCount(); i++) ((ItemSource)this.getChildAt(i)).removeItem(Name);
	}
	
	@Override
	public int describeContents() { return 0; }
	@Override
	public void setEnabled(boolean enabled) {
		// Children first, then the group, so Disable reaches every direct child.
		for (int i=0; i<this.getChildCount(); i++) this.getChildAt(i).setEnabled(enabled);
		super.setEnabled(enabled);
	}
	
	@Override
	public void writeToParcel(Parcel p, int flags) {
		// Example: a popup of type 1 writes 101, and the constructor turns that back into 1 with
		// popup set.
		p.writeInt(this.layoutType + (this.popup ? 100 : 0));
		this.widthSpec.writeToParcel(p); this.heightSpec.writeToParcel(p);
		p.writeFloat(this.weight); p.writeInt(this.gravity);
		p.writeInt(this.getPaddingLeft()); p.writeInt(this.getPaddingTop());
		p.writeInt(this.getPaddingRight()); p.writeInt(this.getPaddingBottom());
		PGSLayoutHelper.writeChildren(this, p);
	}
	/**
	 * Android looks up this public static CREATOR field by name when it unparcels the view.
	 */
	public static final Parcelable.Creator CREATOR = new RelativeLayoutCreator();
}

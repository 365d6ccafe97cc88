/*
 * Wraps a ScrollView so string keys from the command layer set and read its size, padding,
 * margins, colour, gravity, visibility and enable state. Alignment goes to the foreground gravity,
 * and size changes rebuild the layout params from the stored width and height specs and the weight
 * through PGSLayoutHelper. writeToParcel saves the layout type with a popup offset, the specs,
 * weight, gravity, padding and the children, which the Parcel constructor reads in the same order.
 * Enable, clear and removeItem pass to the children, and each child must implement ItemSource.
 */
package draretec.pgsmonitor.GroupObject;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.Objects;

import draretec.pgsmonitor.ItemSource;
import draretec.pgsmonitor.PGSLayoutHelper;
import draretec.pgsmonitor.PGSMonitorActivity;
import draretec.pgsmonitor.PGSSize;
import draretec.pgsmonitor.PGSSource;
import draretec.pgsmonitor.ViewBuilder;

public class PGSScrollView extends ScrollView implements Parcelable, ItemSource{
	private final String logPrefix = "PG@PGSScrollView:";
	/**
	 * Layout type without the popup offset, passed to createLayoutParams whenever width, height or
	 * weight changes.
	 */
	private int layoutType;
	/**
	 * Set by the constructor only; getValue reports it, and the parcel stores it as the +100
	 * offset.
	 */
	private boolean popup = false;
	/**
	 * Source for rebuilding params and for the size that clear restores; parseSize updates them in
	 * place.
	 */
	private PGSSize heightSpec, widthSpec;
	private float weight;
	/**
	 * Applied as foreground gravity only when positive, but always kept for Align and the parcel.
	 */
	private int gravity;
	
	public PGSScrollView(Context ctx, int LayoutType, PGSSize width, PGSSize height, float weight) {
		super(ctx);
		// a layout type offset by 100 marks a popup
		if (LayoutType >= 99) { LayoutType -= 100; this.popup = true; }
		// Example: 100 becomes 0 with popup set. The parcel carries the offset again.
		this.layoutType = LayoutType;
		this.widthSpec = width; this.heightSpec = height; this.weight = weight;
		// When createLayoutParams returns null, the view keeps its current params.
		ViewGroup.LayoutParams lp = PGSLayoutHelper.createLayoutParams(layoutType, width, height, weight);
		if (lp != null) this.setLayoutParams(lp);
	}
	/**
	 * Reads in writeToParcel's order: type, two spec int pairs, weight, gravity, four paddings,
	 * children. ctx must be a PGSMonitorActivity with a non-null command, or the cast or
	 * requireNonNull throws.
	 */
	public PGSScrollView(Context ctx, Parcel in) {
		this (ctx, in.readInt(),
				new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)ctx).command), in.readInt(), in.readInt()),
				new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)ctx).command), in.readInt(), in.readInt()),
				in.readFloat()
		);
		this.gravity = in.readInt();
		// ScrollView takes alignment through setForegroundGravity here and in setValue.
		if (this.gravity > 0) this.setForegroundGravity(this.gravity);
		this.setPadding(in.readInt(), in.readInt(), in.readInt(), in.readInt());
		PGSLayoutHelper.readChildren(this, in);
	}
	
	@Override
	public final int getTypeCode() { return 4; }
	
	@Override
	public final int setValue(String key, String value) {
		try {
			if (key.compareTo("Name") == 0) this.setTag(value);
			else if (key.compareTo("Type") == 0) ;
			else if (key.compareTo("Layout") == 0) ;
			else if (key.compareTo("Width") == 0) {
				// The height spec and weight are reused, so only the width changes.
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
				// On a parse failure the method ends here, before the weight or params change.
				this.weight = Float.parseFloat(value);
				ViewGroup.LayoutParams lp = PGSLayoutHelper.createLayoutParams(layoutType, widthSpec, heightSpec, weight);
				if (lp != null) this.setLayoutParams(lp);
			}
			else if (key.compareTo("Padding") == 0) PGSMonitorActivity.instance.command.applyPadding(this, value);
			else if (key.compareTo("Margin") == 0) PGSMonitorActivity.instance.command.applyMargins(this, value);
			else if (key.compareTo("BGColor") == 0) PGSMonitorActivity.instance.command.applyBackgroundColor(this, value);
			else if (key.compareTo("Align") == 0) {
				gravity = PGSMonitorActivity.instance.command.parseGravity(value);
				if (gravity > 0) this.setForegroundGravity(gravity);
			}
			else if (key.compareTo("Hide") == 0) this.setVisibility(Boolean.parseBoolean(value) ? View.INVISIBLE : View.VISIBLE);
			else if (key.compareTo("Disable") == 0) this.setEnabled(Boolean.parseBoolean(value) ? false : true);
		} catch (NumberFormatException ex) { }
		// The result is 0 whatever the key did.
		return 0;
	}
	
	@Override
	public final String getValue(String key) {
		// Unmatched keys return null.
		String r = null;
		if (key.compareTo("Popup") == 0) r = popup ? "true" : "false";
		else if (key.compareTo("KeyList") == 0) r = "NotifyList,Name,Align,Type,Layout,Value,Width,Height,Weight,Padding,Margin,Hide,Disable,BGColor";
		else if (key.compareTo("Name") == 0) r = (String)this.getTag();
		else if (key.compareTo("Type") == 0) r = "GROUP";
		else if (key.compareTo("Layout") == 0) r = "SCROLL";
		else if (key.compareTo("Width") == 0) r = Integer.toString(this.getWidth());
		else if (key.compareTo("Height") == 0) r = Integer.toString(this.getHeight());
		else if (key.compareTo("Weight") == 0) r = Float.toString(this.weight);
		else if (key.compareTo("Padding") == 0) r = String.format("%d,%d,%d,%d", this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), this.getPaddingBottom());
		else if (key.compareTo("Margin") == 0) {
			// The cast assumes MarginLayoutParams and throws for any other params type.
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
		// Restores the spec sizes on the existing params, then clears each child, which must be an
		// ItemSource.
		this.getLayoutParams().width = this.widthSpec.getHorizontal();
		this.getLayoutParams().height = this.heightSpec.getVertical();
		for (int i=0; i<this.getChildCount(); i++) {
			((ItemSource)this.getChildAt(i)).clear();
		}
	}

	@Override
	public final void removeItem(String Name) {
		// Removal goes only to the children; the view itself holds no items.
		for (int i=0; i<this.getChildCount(); i++) ((ItemSource)this.getChildAt(i)).removeItem(Name);
	}
	
	@Override
	public int describeContents() { return 0; }
	@Override
	public void setEnabled(boolean enabled) {
		// Children change first, so Disable reaches the direct children as well as the view.
		for (int i=0; i<this.getChildCount(); i++) this.getChildAt(i).setEnabled(enabled);
		super.setEnabled(enabled);
	}
	
	@Override
	public void writeToParcel(Parcel p, int flags) {
		// The order written here is the order the Parcel constructor reads.
		p.writeInt(this.layoutType + (this.popup ? 100 : 0));
		this.widthSpec.writeToParcel(p); this.heightSpec.writeToParcel(p);
		p.writeFloat(this.weight); p.writeInt(this.gravity);
		p.writeInt(this.getPaddingLeft()); p.writeInt(this.getPaddingTop());
		p.writeInt(this.getPaddingRight()); p.writeInt(this.getPaddingBottom());
		PGSLayoutHelper.writeChildren(this, p);
	}
	/**
	 * Android reads this public static CREATOR field by name when it unparcels the view.
	 */
	public static final Parcelable.Creator CREATOR = new ScrollViewCreator();
}

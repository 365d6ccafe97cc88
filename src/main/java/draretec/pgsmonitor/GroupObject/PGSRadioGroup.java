/*
 * Gives a RadioGroup a string-keyed interface that a command layer uses to change size, padding,
 * margins, colour, alignment, orientation, visibility and enable state, and to read them back.
 * Size changes never edit the live params: they update the stored width and height specs or the
 * weight, then rebuild the layout params through PGSLayoutHelper. Parcelling writes those specs
 * together with gravity, orientation, padding and the children, so the Parcel constructor must
 * read them in exactly the same order. Enable, clear and removeItem pass down to the children, and
 * each child must implement ItemSource.
 */
package draretec.pgsmonitor.GroupObject;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import java.util.Objects;

import draretec.pgsmonitor.ItemSource;
import draretec.pgsmonitor.PGSLayoutHelper;
import draretec.pgsmonitor.PGSMonitorActivity;
import draretec.pgsmonitor.PGSSize;
import draretec.pgsmonitor.PGSSource;
import draretec.pgsmonitor.R;
import draretec.pgsmonitor.ViewBuilder;

/**
 * A radio group set up through string keys. setValue writes properties, getValue reads them
 * back, and a Parcel round trip rebuilds the group with its children.
 */
public class PGSRadioGroup extends RadioGroup implements Parcelable, ItemSource {
	private final String logPrefix = "PG@PGSRadioGroup:";
	/**
	 * Layout type with any popup offset already removed; it is passed to createLayoutParams each
	 * time width, height or weight changes.
	 */
	private int layoutType;
	/**
	 * Set only by the constructor; getValue("Popup") reports it, and writeToParcel adds it back
	 * into the layout type.
	 */
	private boolean popup = false;
	/**
	 * Kept so the params can be rebuilt when one dimension changes without losing the other, and
	 * so clear can restore the original size; parseSize updates them in place.
	 */
	private PGSSize heightSpec, widthSpec;
	private float weight;
	/**
	 * Stored even when zero or negative, so Align and the parcel can report it, but setGravity is
	 * called only for positive values.
	 */
	private int gravity;
	
	public PGSRadioGroup(Context ctx, int LayoutType, PGSSize width, PGSSize height, float weight) {
		super(ctx);
		// a layout type offset by 100 marks a popup
		if (LayoutType >= 99) { LayoutType -= 100; this.popup = true; }
		// Example: 102 is stored as 2 with popup set. writeToParcel adds the offset back, so the
		// Parcel constructor restores popup the same way.
		this.layoutType = LayoutType;
		this.widthSpec = width; this.heightSpec = height; this.weight = weight;
		// createLayoutParams may return null, and then the group keeps the params it already has.
		ViewGroup.LayoutParams lp = PGSLayoutHelper.createLayoutParams(layoutType, width, height, weight);
		if (lp != null) this.setLayoutParams(lp);
	}
	/**
	 * Reads, in writeToParcel's order: the type with its popup offset, two int pairs for the width
	 * and height specs, weight, gravity, a 1/0 orientation flag, four paddings, the raw
	 * orientation and then the children. ctx must be a PGSMonitorActivity whose command is
	 * non-null, or the cast or requireNonNull throws.
	 */
	public PGSRadioGroup(Context ctx, Parcel in) {
		this (ctx, in.readInt(),
				new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)ctx).command), in.readInt(), in.readInt()),
				new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)ctx).command), in.readInt(), in.readInt()),
				in.readFloat()
		);
		this.gravity = in.readInt();
		if (this.gravity > 0) this.setGravity(this.gravity);
		// The flag is read here and the raw orientation at the next step, and the last call
		// decides the result; both reads keep the stream lined up with writeToParcel.
		this.setOrientation(in.readInt() == 1 ? VERTICAL : HORIZONTAL);
		this.setPadding(in.readInt(), in.readInt(), in.readInt(), in.readInt());
		this.setOrientation(in.readInt());
		PGSLayoutHelper.readChildren(this, in);
	}
	
	@Override
	public final int getTypeCode() { return 5; }
	
	@Override
	public final int setValue(String key, String value) {
		try {
			if (key.compareTo("Name") == 0) this.setTag(value);
			else if (key.compareTo("Alias") == 0) this.setTag(R.integer.TAGOBJ_ALIAS, value);
			else if (key.compareTo("Type") == 0) ;
			else if (key.compareTo("Layout") == 0) ;
			else if (key.compareTo("Width") == 0) {
				// Only the width spec changes; the params are rebuilt from both specs and the
				// current weight, so the height survives.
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
				// If parsing throws, neither the weight nor the params change.
				this.weight = Float.parseFloat(value);
				ViewGroup.LayoutParams lp = PGSLayoutHelper.createLayoutParams(layoutType, widthSpec, heightSpec, weight);
				if (lp != null) this.setLayoutParams(lp);
			}
			else if (key.compareTo("Padding") == 0) PGSMonitorActivity.instance.command.applyPadding(this, value);
			else if (key.compareTo("Margin") == 0) PGSMonitorActivity.instance.command.applyMargins(this, value);
			else if (key.compareTo("BGColor") == 0) PGSMonitorActivity.instance.command.applyBackgroundColor(this, value);
			else if (key.compareTo("Align") == 0) {
				// gravity is overwritten even when the parse gives 0, so a later Align read or
				// parcel shows the parsed value.
				gravity = PGSMonitorActivity.instance.command.parseGravity(value);
				if (gravity > 0) this.setGravity(gravity);
			}
			else if (key.compareTo("Hide") == 0) this.setVisibility(Boolean.parseBoolean(value) ? View.INVISIBLE : View.VISIBLE);
			else if (key.compareTo("Disable") == 0) this.setEnabled(Boolean.parseBoolean(value) ? false : true);
			else if (key.compareTo("Vertical") == 0) this.setOrientation(Boolean.parseBoolean(value) ? VERTICAL : HORIZONTAL);
		} catch (NumberFormatException ex) { }
		// Always 0, whether the key was applied, ignored or failed to parse.
		return 0;
	}

	@Override
	public final String getValue(String key) {
		// Any key without a branch returns null.
		String r = null;
		if (key.compareTo("Popup") == 0) r = popup ? "true" : "false";
		else if (key.compareTo("KeyList") == 0) r =
				"NotifyList,Name,Alias,Align,Type,Layout,Value,Width,Height,Weight,Padding,Margin,Hide,Disable,BGColor,Vertical";
		else if (key.compareTo("Name") == 0) r = (String)this.getTag();
		else if (key.compareTo("Alias") == 0) r = (String)this.getTag(R.integer.TAGOBJ_ALIAS);
		else if (key.compareTo("Type") == 0) r = "GROUP";
		else if (key.compareTo("Layout") == 0) r = "RADIO";
		else if (key.compareTo("Width") == 0) r = Integer.toString(this.getWidth());
		else if (key.compareTo("Height") == 0) r = Integer.toString(this.getHeight());
		else if (key.compareTo("Weight") == 0) r = Float.toString(this.weight);
		else if (key.compareTo("Padding") == 0) r = String.format("%d,%d,%d,%d", this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), this.getPaddingBottom());
		else if (key.compareTo("Margin") == 0) {
			// Assumes the current params are MarginLayoutParams; any other type makes this cast
			// throw.
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
			r = String.format("%d,%d,%d,%d", lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin);
		}
		else if (key.compareTo("Hide") == 0) r = Boolean.toString(!this.isShown());
		else if (key.compareTo("Disable") == 0) r = Boolean.toString(this.isEnabled() ? false : true);
		else if (key.compareTo("BGColor") == 0) r = ViewBuilder.backgroundColorName(this);
		else if (key.compareTo("Align") == 0) r = PGSMonitorActivity.instance.command.gravityToString(this.gravity);
		else if (key.compareTo("Vertical") == 0) r = Boolean.toString(this.getOrientation() == VERTICAL);
		return r;
	}

	@Override
	public final void addItem(String Name, int res, Drawable image) {	}

	@Override
	public final void setSource(draretec.pgsmonitor.PGSSource i) {	}

	@Override
	public final void clear() {
		this.getLayoutParams().width = this.widthSpec.getHorizontal();
		this.getLayoutParams().height = this.heightSpec.getVertical();
		for (int i=0; i<this.getChildCount(); i++) ((ItemSource)this.getChildAt(i)).clear();
	}

	@Override
	public final void removeItem(String Name) {
		// The name goes to every child; the group holds no items of its own.
		for (int i=0; i<this.getChildCount(); i++) ((ItemSource)this.getChildAt(i)).removeItem(Name);
	}
	
	@Override
	public int describeContents() { return 0; }
	@Override
	public void setEnabled(boolean enabled) {
		// Children change before the group, so Disable true disables them too.
		for (int i=0; i<this.getChildCount(); i++) this.getChildAt(i).setEnabled(enabled);
		super.setEnabled(enabled);
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		// Field order here must stay in step with the Parcel constructor; each spec writes its own
		// pair of ints.
		p.writeInt(this.layoutType + (this.popup ? 100 : 0));
		this.widthSpec.writeToParcel(p); this.heightSpec.writeToParcel(p);
		p.writeFloat(this.weight); p.writeInt(this.gravity);
		p.writeInt(this.getOrientation() == VERTICAL ? 1 : 0);
		p.writeInt(this.getPaddingLeft()); p.writeInt(this.getPaddingTop());
		p.writeInt(this.getPaddingRight()); p.writeInt(this.getPaddingBottom());
		// Raw orientation after the 1/0 flag, matching the constructor's second orientation read.
		p.writeInt(this.getOrientation());
		PGSLayoutHelper.writeChildren(this, p);
	}
	/**
	 * Android looks up a public static CREATOR field by name when it rebuilds a Parcelable.
	 */
	public static final Parcelable.Creator CREATOR = new RadioGroupCreator();
}

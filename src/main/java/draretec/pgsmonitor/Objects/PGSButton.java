/*
 * Defines a button whose properties are read and written by name through setValue and getValue, so
 * it can be configured from text. Its background is a StateListDrawable holding an unpressed and a
 * pressed image, which the activity's command loads from a PGSSource. A change to a file property
 * only marks the background dirty, and the images are reloaded on the next requestLayout. The
 * button can be written to a parcel and rebuilt from one, and the parcel constructor reads fields
 * in exactly the order writeToParcel writes them. Every constructor needs a context that is a
 * PGSMonitorActivity with a non-null command.
 */
package draretec.pgsmonitor.Objects;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Objects;

import draretec.pgsmonitor.ItemSource;
import draretec.pgsmonitor.PGSCommand;
import draretec.pgsmonitor.PGSLayoutHelper;
import draretec.pgsmonitor.PGSMonitorActivity;
import draretec.pgsmonitor.PGSSize;
import draretec.pgsmonitor.PGSSource;
import draretec.pgsmonitor.R;
import draretec.pgsmonitor.ViewBuilder;

public class PGSButton extends Button implements Parcelable,ItemSource
{
	/**
	 * Rebuilds buttons from parcels written by writeToParcel.
	 */
	public static final Parcelable.Creator CREATOR = new PGSButtonCreator();
	private Context context;
	private PGSSize textSize,widthSize,heightSize;
	private PGSSource backgroundFile;
	/**
	 * Layout type with the popup offset of 100 already removed.
	 */
	private int layoutType;
	private float weight;
	/**
	 * Set when the type passed in was 100 or more; writeToParcel adds the 100 back.
	 */
	private boolean popup = false;
	/**
	 * Set by the file properties in setValue and consumed by requestLayout, which then reloads the
	 * background once.
	 */
	private boolean backgroundDirty = false;
	public PGSButton(Context context, int layoutType,String tag,PGSSize width,PGSSize height,float weight)
	{
		super(context);
		// A layout type of 100 or more carries the popup flag. For example, 105 becomes type 5 with
		// popup set, and the reduced type is what the layout params and the parcel receive.
		if(layoutType >= 100)
		{
			layoutType -= 100;
			popup = true;
		}
		this.context = context;
		this.layoutType = layoutType;
		widthSize = width;
		heightSize = height;
		this.weight = weight;
		// Text size and background source start as defaults from the activity's command; the cast
		// and requireNonNull fail at once if the context is not a PGSMonitorActivity with a
		// command.
		this.textSize = new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)context).command));
		this.backgroundFile = new PGSSource(Objects.requireNonNull(((PGSMonitorActivity)context).command));
		setTag(tag);
		// When the helper returns null for this type, no layout params are set here.
		ViewGroup.LayoutParams layoutParams = PGSLayoutHelper.createLayoutParams(layoutType,width,height,weight);
		if(layoutParams != null)
			setLayoutParams(layoutParams);
	}
	public PGSButton(Context context,Parcel in)
	{
		// Java evaluates arguments left to right, so the parcel is read as type, name, width,
		// height and weight, the order writeToParcel writes them; the type still carries the popup
		// offset, which the delegated constructor strips.
		this(context,in.readInt(), in.readString(),new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)context).command),in), new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)context).command),in), in.readFloat());
		setText(in.readString());
		// Replaces the default text size made by the delegated constructor, and it is applied only
		// when it converts to more than zero pixels, so a zero size keeps the button's own text
		// size.
		this.textSize = new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)context).command),in);
		setGravity(in.readInt());
		setPadding(in.readInt(),in.readInt(),in.readInt(),in.readInt());
		setTextColor(in.readInt());
		// Loads the background at once; setSource ignores a source with fewer than two files.
		setSource(new PGSSource(Objects.requireNonNull(((PGSMonitorActivity)context).command),in));
		setTag(R.integer.TAGOBJ_ONCLICK,in.readString());
		if (this.textSize.toPixels() > 0) applyTextSize(this.textSize);
	}
	private void applyTextSize(PGSSize size)
	{
		textSize = size;
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toPixels());
	}
	@Override
	public final int getTypeCode()
	{
		return 12;
	}
	/* Returns 1 when the layout size changed, 2 when the background files changed, otherwise 0 */
	@Override
	public final int setValue(String property,String value)
	{
		// Each property is matched exactly, case included; an unknown property, or a Weight value
		// that fails to parse as a float, falls through and returns 0 with nothing changed.
		try {
			if (property.compareTo("Name") == 0) {
				setTag(value);
				return 0;
			}
			if (property.compareTo("Alias") == 0) {
				setTag(R.integer.TAGOBJ_ALIAS, value);
				return 0;
			}
			// Type is accepted but ignored.
			if (property.compareTo("Type") == 0)
				return 0;
			if (property.compareTo("Width") == 0) {
				widthSize.parseSize(value);
				// Writes the parsed size into the current layout params, so the button must
				// already have params.
				getLayoutParams().width = widthSize.getHorizontal();
				return 1;
			}
			if (property.compareTo("Height") == 0) {
				heightSize.parseSize(value);
				getLayoutParams().height = heightSize.getVertical();
				return 1;
			}
			if (property.compareTo("Weight") == 0) {
				// Weight is stored and applied only when the button has LinearLayout params;
				// otherwise it is ignored and 0 is returned.
				if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
					weight = Float.parseFloat(value);
					((LinearLayout.LayoutParams) getLayoutParams()).weight = weight;
					return 1;
				}
				return 0;
			}
			if(property.compareTo("Padding") == 0) {
				((PGSMonitorActivity)context).command.applyPadding(this,value);
				return 0;
			}
			if (property.compareTo("Margin") == 0) {
				((PGSMonitorActivity) context).command.applyMargins(this,value);
				return 0;
			}
			if (property.compareTo("BGColor") == 0) {
				PGSCommand.applyBackgroundColor(this, value);
				return 1;
			}
			if (property.compareTo("Hide") == 0) {
				setVisibility(Boolean.parseBoolean(value) ? View.INVISIBLE : View.VISIBLE);
				return 0;
			}
			if (property.compareTo("Disable") == 0) {
				setEnabled(!Boolean.parseBoolean(value));
				return 0;
			}
			if (property.compareTo("Clickable") == 0) {
				setClickable(Boolean.parseBoolean(value));
				return 0;
			}
			if (property.compareTo("FileOff") == 0) {
				// Index 0 is the unpressed image and index 1 the pressed one, as in addItem and
				// setSource; the reload waits for requestLayout.
				backgroundFile.setFile(0, value);
				backgroundDirty = true;
				return 2;
			}
			if (property.compareTo("FileOn") == 0) {
				backgroundFile.setFile(1, value);
				backgroundDirty = true;
				return 2;
			}
			if (property.compareTo("FilePath") == 0) {
				backgroundFile.setUri(value);
				backgroundDirty = true;
				return 2;
			}
			if (property.compareTo("FileSource") == 0) {
				backgroundFile.parseType(value);
				backgroundDirty = true;
				return 2;
			}
			if (property.compareTo("OnClick") == 0) {
				setTag(R.integer.TAGOBJ_ONCLICK, value);
				return 0;
			}
			if (property.compareTo("NotifyList") == 0) {
				setTag(R.integer.TAGOBJ_NOTIFYLIST, value);
				return 0;
			}
			if (property.compareTo("TAlign") == 0) {
				PGSCommand.applyGravity(this, value);
				return 0;
			}
			if (property.compareTo("TColor") == 0) {
				PGSCommand.applyTextColor(this, value);
				return 0;
			}
			if (property.compareTo("Text") == 0 || property.compareTo("Value") == 0) {
				setText(value);
				return 0;
			}
			if (property.compareTo("TSize") == 0) {
				// A fresh size is parsed and then passed to applyTextSize, which stores it and
				// sets the text size in pixels.
				PGSSize size = new PGSSize(Objects.requireNonNull(((PGSMonitorActivity) context).command));
				size.parseSize(value);
				applyTextSize(size);
				return 0;
			}
		} catch(NumberFormatException ex) {}
		return 0;
	}
	@Override
	public final String getValue(String property)
	{
		String value = null;
		// Any property not listed gives null, and KeyList gives the comma-separated names this
		// button accepts. Hide reports the opposite of isShown, so it also reads true when an
		// ancestor is hidden. FileSource maps the source types 0 to 3 onto BUILTIN, STATION,
		// STORAGE and URI.
		if(property.compareTo("Popup") == 0)
			value = popup ? "true" : "false";
		else
		if(property.compareTo("KeyList") == 0)
			value = "NotifyList,Name,Alias,Type,Value,Width,Height,Weight,Padding,Margin,Hide,Disable,BGColor"+ ",Clickable,OnClick"+",FileOff,FileOn,FileSource,FilePath"+",Text,TAlign,TColor,TSize";
		else
		if(property.compareTo("Name") == 0)
			value = (String)getTag();
		else
		if(property.compareTo("Alias") == 0)
			value = (String) getTag(R.integer.TAGOBJ_ALIAS);
		else
		if(property.compareTo("Type") == 0)
			value = "BUTTON";
		else
		if(property.compareTo("Width") == 0)
			value = Integer.toString(getLayoutParams().width);
		else
		if(property.compareTo("Height") == 0)
			value = Integer.toString(getLayoutParams().height);
		else
		if(property.compareTo("Weight") == 0)
			value = Float.toString(weight);
		else
		if(property.compareTo("Padding") == 0)
			value = String.format("%d,%d,%d,%d",getPaddingLeft(),getPaddingTop(),getPaddingRight(),getPaddingBottom());
		else
		if(property.compareTo("Margin") == 0)
		{
			// The cast requires the layout params to be MarginLayoutParams.
			ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) getLayoutParams();
			value = String.format("%d,%d,%d,%d",layout.leftMargin,layout.topMargin,layout.rightMargin,layout.bottomMargin);
		}
		else
		if(property.compareTo("Hide") == 0)
			value = Boolean.toString(!isShown());
		else
		if(property.compareTo("Disable") == 0)
			value = Boolean.toString(!isEnabled());
		else
		if(property.compareTo("BGColor") == 0)
			value = ViewBuilder.backgroundColorName(this);
		else
		if(property.compareTo("TAlign") == 0)
			value = PGSCommand.textAlignToString(getGravity());
		else
		if(property.compareTo("Clickable") == 0)
			value = Boolean.toString(isClickable());
		else
		if(property.compareTo("FileOff") == 0)
			value = backgroundFile.getFile(0);
		else
		if(property.compareTo("FileOn") == 0)
			value = backgroundFile.getFile(1);
		else
		if(property.compareTo("FilePath") == 0)
			value = backgroundFile.getUri();
		else
		if(property.compareTo("FileSource") == 0)
			value = new String[]{"BUILTIN","STATION","STORAGE","URI"}[backgroundFile.getType()];
		else
		if(property.compareTo("NotifyList") == 0)
			value = (String) getTag(R.integer.TAGOBJ_NOTIFYLIST);
		else
		if(property.compareTo("OnClick") == 0)
			value = (String)getTag(R.integer.TAGOBJ_ONCLICK);
		else
		if(property.compareTo("TColor") == 0)
			value = Integer.toString(getTextColors().getDefaultColor());
		else
		if(property.compareTo("Text") == 0 || property.compareTo("Value") == 0)
			value = (String)getText();
		else
		if(property.compareTo("TSize") == 0)
			value = Float.toString(getTextSize());
		return value;
	}
	/*ItemSource interface */
	/*Set the correspond state of background of this button */
	@Override
	public final void addItem(String name, int index, Drawable drawable)
	{
		// A state is added only when the background is a StateListDrawable, as setSource builds; a
		// null drawable or any other background removes the background entirely.
		Drawable backGround = getBackground();
		if(drawable != null && backGround instanceof StateListDrawable)
		{
			StateListDrawable stateListDrawable = (StateListDrawable) backGround;
			//Only two states: pressed and unpressed
			if(index == 1)
				stateListDrawable.addState(ViewBuilder.pressedState,drawable);
			// An index other than 0 or 1 adds no state but still reapplies the background.
			if(index == 0)
				stateListDrawable.addState(ViewBuilder.unpressedInactiveState,drawable);
			setBackgroundDrawable(stateListDrawable);
			// Setting the same drawable again and asking the parent to lay out and refresh
			// drawable state makes the new state image show; getParent() must not be null here.
			invalidate();requestLayout();getParent().requestLayout();getParent().childDrawableStateChanged(null);
		} else
			setBackgroundDrawable(null);
	}
	@Override
	public final void removeItem(String name)
	{
	}
	@Override
	public final void setSource(PGSSource source)
	{
		// A source with fewer than two files is ignored and the previous source is kept.
		if(source != null && source.getFileCount() >= 2)
		{
			backgroundFile = source;
			// The arrays are filled by loadDrawables: entries 0 and 1 become the unpressed and
			// pressed images, and size holds the minimum width and height.
			int[] size = new int[2];
			Drawable[] drawables = new Drawable[3];
			((PGSMonitorActivity) context).command.loadDrawables(context, (String) getTag(), this, backgroundFile, drawables, size);
			StateListDrawable drawable = new StateListDrawable();
			//Only two states: pressed and unpressed
			drawable.addState(ViewBuilder.unpressedInactiveState,drawables[0]);
			drawable.addState(ViewBuilder.pressedState,drawables[1]);
			setBackgroundDrawable(drawable);
			setMinimumWidth(size[0]);
			setMinimumHeight(size[1]);
		}
	}
	@Override
	public final void clear()
	{
		// Restores the layout size stored at construction or by the last Width or Height property.
		getLayoutParams().width = widthSize.getHorizontal();
		getLayoutParams().height = heightSize.getVertical();
		requestLayout();
	}
	/*End of ItemSource interface */
	@Override
	public int describeContents()
	{
		return 0;
	}
	@Override
	public void requestLayout()
	{
		if(backgroundDirty)
		{
			// The flag is cleared before reloading, so a requestLayout reached again from inside
			// setSource does not reload a second time; if the source has under two files, the
			// change is dropped.
			backgroundDirty = false;
			setSource(this.backgroundFile);
		}
		super.requestLayout();
	}
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The field order here must match the parcel constructor, and popup is folded back into
		// the type as 100 plus the type, so type 5 with popup becomes 105.
		dest.writeInt(layoutType + (popup ? 100 : 0));
		dest.writeString((String) getTag());
		widthSize.writeToParcel(dest);
		heightSize.writeToParcel(dest);
		dest.writeFloat(weight);
		dest.writeString((String) getText());
		textSize.writeToParcel(dest);
		dest.writeInt(getGravity());
		dest.writeInt(getPaddingLeft());
		dest.writeInt(getPaddingTop());
		dest.writeInt(getPaddingRight());
		dest.writeInt(getPaddingBottom());
		dest.writeInt(getCurrentTextColor());
		backgroundFile.writeToParcel(dest);
		// Alias and NotifyList are not written, so a rebuilt button lacks them.
		dest.writeString((String)getTag(R.integer.TAGOBJ_ONCLICK));
	}
}

/*
 * A checkbox widget that is set up and queried through named string settings. It can be saved to
 * and restored from a Parcel, and it can draw two custom state icons in place of the standard
 * button. The icon file settings only mark fileChanged; the next requestLayout passes fileSource
 * to setSource, which loads the icons through the activity's command and sizes them in
 * updateIconPadding. Once both icons exist, onMeasure and draw take their own paths. Every
 * constructor casts the Context to PGSMonitorActivity, so any other context throws
 * ClassCastException.
 */
package draretec.pgsmonitor.Objects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import draretec.pgsmonitor.ItemSource;
import draretec.pgsmonitor.PGSCommand;
import draretec.pgsmonitor.PGSLayoutHelper;
import draretec.pgsmonitor.PGSMonitorActivity;
import draretec.pgsmonitor.PGSSize;
import draretec.pgsmonitor.PGSSource;
import draretec.pgsmonitor.R;
import draretec.pgsmonitor.ViewBuilder;

public class PGSCheckBox extends CheckBox implements Parcelable, ItemSource
{
	/**
	 * The Android Parcelable mechanism looks up this public static field by the name CREATOR.
	 */
	public static final Parcelable.Creator CREATOR = new PGSCheckBoxCreator();
	
	/**
	 * Stored without the popup offset; writeToParcel adds 100 back when popup is set.
	 */
	private int layoutType;
	private PGSSize textSizeSpec; // text size specification
	private PGSSize widthSize, heightSize;
	private float weight;
	private boolean popup = false;
	private Context context;

	// ***** Icon Images *****
	private Drawable[] stateIcons;
	private PGSSource fileSource;
	/**
	 * The larger of the two icons' scaled intrinsic sizes; zero until updateIconPadding runs with
	 * both icons, or the values are read from a Parcel.
	 */
	private int iconWidth, iconHeight;
	/**
	 * Set by the FileOff, FileOn, FilePath and FileSource settings and cleared in requestLayout.
	 */
	private boolean fileChanged = false;

	public PGSCheckBox(Context _context, int layoutType, String name, final PGSSize width, final PGSSize height, float _weight)
	{
		super(_context);
		// Layout types of 100 or more mark the object as a popup, and 100 is taken off before the
		// type is stored and passed to the layout helper.
		if(layoutType >= 100){ layoutType -= 100; popup = true; }
		context = _context;
		this.layoutType = layoutType;
		iconWidth = iconHeight = 0;
		widthSize = width;
		heightSize = height;
		weight = _weight;
		textSizeSpec = new PGSSize(((PGSMonitorActivity)context).command);
		fileSource = new PGSSource(((PGSMonitorActivity)context).command);
		// With no name given, the tag becomes the command's next generated name.
		final String checkBoxTag = (name == null) ? ((PGSMonitorActivity)context).command.nextName() : name;
		setTag(checkBoxTag);
		// set the object properties
		final ViewGroup.LayoutParams param = PGSLayoutHelper.createLayoutParams(layoutType, widthSize, heightSize, weight);
		if(param != null)
			setLayoutParams(param);
	}

	@SuppressWarnings("ResourceType")
	public PGSCheckBox(Context _context, Parcel in)
	{
		// The read order must match writeToParcel exactly: layout type, name, width, height, weight,
		// text, text size, gravity, paddings, text colour, icon size, file source and on-click tag.
		this(_context, in.readInt(), in.readString(),
			 new PGSSize(((PGSMonitorActivity)_context).command, in),
			 new PGSSize(((PGSMonitorActivity)_context).command, in), in.readFloat());
		setText(in.readString());
		textSizeSpec = new PGSSize(((PGSMonitorActivity)_context).command, in.readInt(), in.readInt());
		setGravity(in.readInt());
		setPadding(in.readInt(), in.readInt(), in.readInt(), in.readInt());
		setTextColor(in.readInt());
		iconWidth = in.readInt();
		iconHeight = in.readInt();
		// A size of zero pixels or less keeps the widget's default text size.
		if (textSizeSpec.toPixels() > 0) applyTextSize(textSizeSpec);
		// setSource ignores a source with fewer than two files, so the fileSource built by the
		// other constructor stays in place.
		setSource(new PGSSource(((PGSMonitorActivity)_context).command, in));
		setTag(R.integer.TAGOBJ_ONCLICK, in.readString());
	}

	private void applyTextSize(final PGSSize _textSizeSpec)
	{
		textSizeSpec = _textSizeSpec;
		// Pixel units are used so that the PGSSize conversion does all the scaling.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSpec.toPixels());
	}

	private void updateIconPadding()
	{
		if(stateIcons == null || stateIcons[0] == null || stateIcons[1] == null) return;
		// Example: intrinsic widths 24 and 30 at scale 1.5 give 36 and 45, so iconWidth becomes
		// 45.
		final float scale = ((PGSMonitorActivity)context).command.getScale(); // icon scaling
		iconWidth = (int)(stateIcons[0].getIntrinsicWidth() * scale);
		final int iconWidth1 = (int)(stateIcons[1].getIntrinsicWidth() * scale);
		if(iconWidth1 > iconWidth) iconWidth = iconWidth1;
		iconHeight = (int)(stateIcons[0].getIntrinsicHeight() * scale);
		final int iconHeight1 = (int)(stateIcons[1].getIntrinsicHeight() * scale);
		if(iconHeight1 > iconHeight) iconHeight = iconHeight1;
		// Left padding becomes the icon width, which overwrites any left padding set through
		// Padding; draw places the text at this padding, just right of the icon.
		setPadding(iconWidth, getPaddingTop(), getPaddingRight(), getPaddingBottom());
	}

	@Override
	public final int getTypeCode(){ return 13; }

	/**
	 * Returns 1 after Width, Height, a Weight that was applied, and BGColor, and returns 2 after
	 * the icon file settings. Every other case returns 0, including unknown items and a
	 * NumberFormatException thrown while parsing.
	 */
	@Override
	public final int setValue(final String item, final String value)
	{
		try{
			if(item.compareTo("Name") == 0)
			{
				setTag(value);
				return 0;
			}

			else if(item.compareTo("Alias") == 0)
			{
				setTag(R.integer.TAGOBJ_ALIAS, value);
				return 0;
			}

			else if(item.compareTo("Type") == 0)
				return 0;

			else if(item.compareTo("Width") == 0)
			{
				// widthSize is updated in place, so clear() later reapplies this new width.
				widthSize.parseSize(value);
				getLayoutParams().width = widthSize.getHorizontal();
				return 1;
			}
			else if(item.compareTo("Height") == 0)
			{
				heightSize.parseSize(value);
				getLayoutParams().height = heightSize.getVertical();
				return 1;
			}

			else if(item.compareTo("Weight") == 0)
			{
				// With other layout params the weight is not stored, and the call falls through to
				// return 0.
				if(getLayoutParams() instanceof LinearLayout.LayoutParams)
				{
					weight = Float.parseFloat(value);
					((LinearLayout.LayoutParams)getLayoutParams()).weight = weight;
					return 1;
				}
			}

			else if(item.compareTo("Padding") == 0)
				((PGSMonitorActivity)context).command.applyPadding(this, value);

			else if(item.compareTo("Margin") == 0)
				((PGSMonitorActivity)context).command.applyMargins(this, value);

			else if(item.compareTo("BGColor") == 0)
			{
				PGSCommand.applyBackgroundColor(this, value);
				return 1;
			}

			else if(item.compareTo("Hide") == 0)
				setVisibility(Boolean.parseBoolean(value) ? View.INVISIBLE : View.VISIBLE);

			else if(item.compareTo("Disable") == 0)
				setEnabled(!Boolean.parseBoolean(value));

			else if(item.compareTo("Attr") == 0 || item.compareTo("Value") == 0)
			{
				// Values other than ON, OFF and TOGGLE leave the checked state as it is.
				if (value.compareTo("ON") == 0) setChecked(true);
				else if (value.compareTo("OFF") == 0) setChecked(false);
				else if (value.compareTo("TOGGLE") == 0) setChecked(!isChecked());
			}

			else if(item.compareTo("Clickable") == 0)
				setClickable(Boolean.parseBoolean(value));

			// icon files are reloaded on the next requestLayout()
			else if(item.compareTo("FileOff") == 0)
			{
				fileSource.setFile(0, value);
				fileChanged = true;
				return 2;
			}
			else if(item.compareTo("FileOn") == 0)
			{
				fileSource.setFile(1, value);
				fileChanged = true;
				return 2;
			}
			else if(item.compareTo("FilePath") == 0)
			{
				fileSource.setUri(value);
				fileChanged = true;
				return 2;
			}
			else if(item.compareTo("FileSource") == 0)
			{
				fileSource.parseType(value);
				fileChanged = true;
				return 2;
			}

			else if(item.compareTo("OnClick") == 0)
				setTag(R.integer.TAGOBJ_ONCLICK, value);

			else if(item.compareTo("Text") == 0)
				setText(value);

			else if(item.compareTo("TAlign") == 0)
			{
				PGSCommand.applyGravity(this, value);
			}

			else if(item.compareTo("TColor") == 0)
			{
				PGSCommand.applyTextColor(this, value);
			}

			else if(item.compareTo("TSize") == 0)
			{
				// Because the value is parsed into a new spec, textSizeSpec is replaced only after
				// parseSize returns.
				final PGSSize _textSizeSpec = new PGSSize(((PGSMonitorActivity)context).command);
				_textSizeSpec.parseSize(value);
				applyTextSize(_textSizeSpec);
			}

			else return 0;
		}
		catch(final NumberFormatException e){ return 0; }

		return 0;
	}

	@Override
	public final String getValue(final String item)
	{

		// Unknown items fall through to return null.
		if(item.compareTo("Popup") == 0)
			return popup ? "true" : "false";

		else if(item.compareTo("KeyList") == 0)
			return "NotifyList,Name,Alias,Type,Attr,Value,Width,Height,Weight,Padding,Margin,Hide,Disable,BGColor" +
					",Clickable,OnClick" +
					",FileOff,FileOn,FileSource,FilePath" +
					",Text,TAlign,TColor,TSize";

		else if(item.compareTo("Name") == 0)
			return (String)getTag();

		else if(item.compareTo("Alias") == 0)
			return (String)getTag(R.integer.TAGOBJ_ALIAS);

		else if(item.compareTo("Type") == 0)
			return "CHECKBOX";

		else if(item.compareTo("Width") == 0)
			return Integer.toString(getLayoutParams().width);
		else if(item.compareTo("Height") == 0)
			return Integer.toString(getLayoutParams().height);

		else if(item.compareTo("Weight") == 0)
			return Float.toString(weight);

		else if(item.compareTo("Padding") == 0)
			return String.format("%d,%d,%d,%d", getPaddingLeft(), getPaddingTop(), getPaddingRight(),	getPaddingBottom());

		else if(item.compareTo("Margin") == 0)
		{
			final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)getLayoutParams();
			return String.format("%d,%d,%d,%d", mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
		}

		else if(item.compareTo("Hide") == 0)
			return Boolean.toString(!isShown());
		else if(item.compareTo("Disable") == 0)
			return Boolean.toString(!isEnabled());
		else if(item.compareTo("BGColor") == 0)
			return ViewBuilder.backgroundColorName(this);

		else if(item.compareTo("Value") == 0 || item.compareTo("Attr") == 0)
			return isChecked() ? "ON" : "OFF";

		else if(item.compareTo("Clickable") == 0)
			return Boolean.toString(isClickable());

		else if(item.compareTo("FileOff") == 0)
			return fileSource.getFile(0);
		else if(item.compareTo("FileOn") == 0)
			return fileSource.getFile(1);
		else if(item.compareTo("FilePath") == 0)
			return fileSource.getUri();
		else if(item.compareTo("FileSource") == 0)
			return new String[]{"BUILTIN", "STATION", "STORAGE", "URI"}[fileSource.getType()];

		else if(item.compareTo("OnClick") == 0)
			return (String)getTag(R.integer.TAGOBJ_ONCLICK);

		else if(item.compareTo("Text") == 0)
			return (String)getText();

		else if(item.compareTo("TAlign") == 0)
			return PGSCommand.textAlignToString(getGravity());

		else if(item.compareTo("TColor") == 0)
			return ViewBuilder.colorToName(getCurrentTextColor());

		else if(item.compareTo("TSize") == 0)
			return textSizeSpec.toString();
		return null;
	}

	/**
	 * Ignored until setSource has created the icon array. Index 0 is the off icon and index 1
	 * the on icon.
	 */
	@Override
	public final void addItem(final String text, final int index, final Drawable d)
	{
		if(d != null && stateIcons != null)
		{
			stateIcons[index] = d;
			updateIconPadding();
		}
	}

	@Override
	public final void removeItem(final String text){}

	@Override
	public final void setSource(final PGSSource source)
	{
		// A source with fewer than two files is ignored, and the current icons are kept.
		if(source == null || source.getFileCount() < 2) return;
		fileSource = source;
		final int[] size = new int[2];
		// A new array is made on each load, and loadDrawables fills it.
		stateIcons = new Drawable[2];
		((PGSMonitorActivity)context).command.loadDrawables(context, (String)getTag(), null, fileSource, stateIcons, size);
		updateIconPadding();
	}

	@Override
	public final void clear()
	{
		// Reapplies the current width and height specs to the layout params and then requests a
		// new layout.
		getLayoutParams().width = widthSize.getHorizontal();
		getLayoutParams().height = heightSize.getVertical();
		requestLayout();
	}

	@Override
	public int describeContents(){ return 0; }

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		// Example: popup with layout type 3 writes 103, which the constructor splits back into 3
		// and popup.
		dest.writeInt(layoutType + (popup ? 100 : 0));
		dest.writeString((String)getTag());
		widthSize.writeToParcel(dest);
		heightSize.writeToParcel(dest);
		dest.writeFloat(weight);
		dest.writeString((String)getText());
		textSizeSpec.writeToParcel(dest);
		dest.writeInt(getGravity());
		dest.writeInt(getPaddingLeft());
		dest.writeInt(getPaddingTop());
		dest.writeInt(getPaddingRight());
		dest.writeInt(getPaddingBottom());
		dest.writeInt(getCurrentTextColor());
		dest.writeInt(iconWidth);
		dest.writeInt(iconHeight);
		fileSource.writeToParcel(dest);
		dest.writeString((String)getTag(R.integer.TAGOBJ_ONCLICK));
	}

	@Override
	public void draw(final Canvas canvas)
	{
		// The custom path never calls super.draw, so the background and standard button are not
		// drawn.
		if(stateIcons == null || stateIcons[0] == null || stateIcons[1] == null) // normal condition
		{
			super.draw(canvas);
			return;
		}
		// draw custom icon and text without parent objects
		int icon_y = getHeight() - getPaddingTop() - getPaddingBottom() - iconHeight;
		if(icon_y < 0) icon_y = 0;
		else icon_y = icon_y / 2;
		canvas.save();
		canvas.translate(0.0f, icon_y);
		stateIcons[isChecked() ? 1 : 0].setBounds(0, 0, iconWidth, iconHeight);
		stateIcons[isChecked() ? 1 : 0].draw(canvas);
		canvas.restore();
		final String text = (String)getText();
		final Paint textPaint = new Paint();
		textPaint.setTextSize(getTextSize());
		textPaint.setAntiAlias(true);
		Paint.FontMetrics fm;
		fm = textPaint.getFontMetrics();
		// Half of the vertical space left over by the text line. Example: height 60, ascent -20,
		// descent 5 and paddings 5/5 give (60-25-10)/2 = 12.
		int textHeight = getHeight() - (int)(-fm.ascent + fm.descent) - getPaddingTop() - getPaddingBottom();
		if(textHeight < 0) textHeight = 0;
		else textHeight = textHeight / 2;
		// Continuing the example, the baseline is 60-12-5-5 = 38. The x position is the left
		// padding, which already includes the icon width.
		canvas.drawText(text, getPaddingLeft(),
				getHeight() - textHeight - getPaddingBottom() - (int)fm.descent, textPaint);
	}

	@Override
	protected void onMeasure(final int wSpec, final int hSpec)
	{
		if(stateIcons == null || stateIcons[0] == null || stateIcons[1] == null) // normal condition
		{
			super.onMeasure(wSpec, hSpec);
			return;
		}
		// Measures without the parent's button. Width is the text width plus left and right
		// padding, where the left padding holds the icon width. Height is the larger of the icon
		// height and the text line height, plus top and bottom padding; resolveSize then fits both
		// to the specs.
		final String text = (String)getText();
		final Paint textPaint = new Paint();
		textPaint.setTextSize(getTextSize());
		textPaint.setAntiAlias(true);
		final int w = (int)textPaint.measureText(text);
		Paint.FontMetrics fm;
		fm = textPaint.getFontMetrics();
		final int h0 = (int)(-fm.ascent + fm.descent);
		final int h = Math.max(iconHeight, h0) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w + getPaddingLeft() + getPaddingRight(), wSpec), resolveSize(h, hSpec));
	}

	@Override
	public void requestLayout()
	{
		// Icons are reloaded here after file settings change. The flag is cleared first so a
		// requestLayout reached from inside setSource does not load again.
		if(fileChanged){ fileChanged = false; setSource(fileSource); }
		super.requestLayout();
	}
}

/*
 * Wraps an Android text-entry field so that a command layer can configure it through string keys
 * and values, and can save and rebuild it through a Parcel. setValue parses a key such as Width,
 * TSize or File and applies it to the view or to its layout params. getValue reads the same
 * properties back as strings. The file keys only record the new source and raise a flag, and the
 * next requestLayout call loads the background through setSource. writeToParcel and the Parcel
 * constructor must keep the same field order, because the constructor reads the fields by
 * position.
 */
package draretec.pgsmonitor.Objects;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

public class PGSEdit extends EditText
		implements Parcelable, ItemSource {
	/**
	 * The Parcelable framework looks up this exact field name to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new PGSEditCreator();

	private boolean popup = false;
	/**
	 * The File, FilePath and FileSource keys set this flag, and requestLayout consumes it.
	 */
	private boolean fileChanged = false;

	protected Context context;

	/**
	 * Stored without the popup offset, for example 105 from a Parcel becomes typeCode 5 with popup
	 * true; writeToParcel adds the 100 back.
	 */
	private int typeCode;
	/**
	 * The width and height objects are updated in place by setValue, and clear() reads them to
	 * restore the layout params.
	 */
	private PGSSize width;
	private PGSSize height;
	private float weight;
	private PGSSize textSize;
	private PGSSource fileSpec;

	public PGSEdit(Context context, int type, String tag, PGSSize width, PGSSize height, float weight) {
		super(context);

		// Type codes offset by 100 mark the object as a popup.
		if(type >= 100) {
			popup = true;
			type -= 100;
		}

		this.context = context;
		this.typeCode = type;
		this.width = width;
		this.height = height;
		this.weight = weight;
		// Both casts require the context to be a PGSMonitorActivity, and requireNonNull throws
		// NullPointerException if its command is not set yet.
		this.textSize = new PGSSize(Objects.requireNonNull(((PGSMonitorActivity) context).command));
		this.fileSpec = new PGSSource(Objects.requireNonNull(((PGSMonitorActivity) context).command));

		// A null tag is replaced by a name that the command generates.
		setTag((tag == null) ? ((PGSMonitorActivity)context).command.nextName() : tag);

		// The helper gets the type with the popup offset already removed; when it returns null, no
		// params are set here.
		ViewGroup.LayoutParams lp = PGSLayoutHelper.createLayoutParams(type, width, height, weight);
		if(lp != null) {
			this.setLayoutParams(lp);
		}
	}

	public PGSEdit(Context context, Parcel parcel) {
		// Java evaluates arguments left to right, so the Parcel is read as type, tag, width pair,
		// height pair, then weight, which is the order writeToParcel writes them.
		this(context, parcel.readInt(), parcel.readString(),
				new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)context).command), parcel.readInt(), parcel.readInt()),
				new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)context).command), parcel.readInt(), parcel.readInt()),
				parcel.readFloat()
			);

		// The remaining reads follow the same order as writeToParcel: text, text size, gravity,
		// four paddings, then text color.
		this.setText(parcel.readString());
		this.textSize = new PGSSize(Objects.requireNonNull(((PGSMonitorActivity) context).command), parcel.readInt(), parcel.readInt());
		this.setGravity(parcel.readInt());
		this.setPadding(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt());
		this.setTextColor(parcel.readInt());

		// A size of zero or less counts as unset, so the widget's default text size stays in
		// force.
		if (this.textSize.toPixels() > 0) applyTextSize(this.textSize);
	}

	/**
	 * Keeps the size for getValue and parceling, and passes it to the view in raw pixels so that
	 * the conversion done by PGSSize is used as it stands.
	 */
	private void applyTextSize(PGSSize size) {
		this.textSize = size;

		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize.toPixels());
	}

	@Override
	public final int getTypeCode() {
		// A constant code for edit objects, separate from the stored typeCode, which only feeds
		// the layout params and the Parcel.
		return 11;
	}

	@Override
	public final int setValue(String key, String value) {
		int result = 0;

		try {
			if (key.compareTo("Name") == 0) {
				setTag(value);
				result = 0;
			} else if (key.compareTo("Alias") == 0) {
				setTag(R.integer.TAGOBJ_ALIAS, value);
				result = 0;
			} else if (key.compareTo("Type") == 0) {
				// The type is fixed at construction, so this key is accepted and ignored.
				result = 0;
			} else if (key.compareTo("Width") == 0) {
				this.width.parseSize(value);
				getLayoutParams().width = this.width.getHorizontal();
				result = 1;
			} else if (key.compareTo("Height") == 0) {
				this.height.parseSize(value);
				getLayoutParams().height = this.height.getVertical();
				result = 1;
			} else if (key.compareTo("Weight") == 0) {
				// Weight only applies to LinearLayout params; for any other parent the value is
				// dropped and 0 is returned.
				if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
					this.weight = Float.parseFloat(value);
					((LinearLayout.LayoutParams) getLayoutParams()).weight = this.weight;
					result = 1;
				}
			} else if (key.compareTo("Padding") == 0) {
				((PGSMonitorActivity)context).command.applyPadding(this, value);
				result = 0;
			} else if (key.compareTo("Margin") == 0) {
				((PGSMonitorActivity)context).command.applyMargins(this, value);
				result = 0;
			} else if (key.compareTo("BGColor") == 0) {
				PGSCommand.applyBackgroundColor(this, value);
				result = 1;
			} else if (key.compareTo("Hide") == 0) {
				setVisibility(Boolean.parseBoolean(value) ? View.INVISIBLE : View.VISIBLE);
				result = 0;
			} else if (key.compareTo("Disable") == 0) {
				setEnabled(!Boolean.parseBoolean(value));
				result = 0;
			} else if (key.compareTo("Clickable") == 0) {
				setClickable(Boolean.parseBoolean(value));
				result = 0;
			} else if (key.compareTo("File") == 0) {
				// An edit uses only slot 0, the single background image; the image loads on the
				// next requestLayout, not here.
				this.fileSpec.setFile(0, value);
				this.fileChanged = true;
				result = 2;
			} else if (key.compareTo("FilePath") == 0) {
				this.fileSpec.setUri(value);
				this.fileChanged = true;
				result = 2;
			} else if (key.compareTo("FileSource") == 0) {
				this.fileSpec.parseType(value);
				this.fileChanged = true;
				result = 2;
			} else if (key.compareTo("OnClick") == 0) {
				setTag(R.integer.TAGOBJ_ONCLICK, value);
				result = 0;
			} else if (key.compareTo("Text") == 0 || key.compareTo("Value") == 0) {
				setText(value);
				result = 0;
			} else if (key.compareTo("TAlign") == 0) {
				PGSCommand.applyGravity(this, value);
				result = 0;
			} else if (key.compareTo("TColor") == 0) {
				PGSCommand.applyTextColor(this, value);
				result = 0;
			} else if (key.compareTo("TSize") == 0) {
				// The size is parsed into a new object, so a parse that throws leaves the current
				// textSize untouched.
				PGSSize size = new PGSSize(Objects.requireNonNull(((PGSMonitorActivity) context).command));
				size.parseSize(value);
				applyTextSize(size);
			}
		}
		catch(NumberFormatException ignored) { }

		return(result);
	}

	@Override
	public final String getValue(String key) {
		// Stays null for any key that is not listed below.
		String value = null;

		if (key.compareTo("Popup") == 0) {
			value = this.popup ? "true" : "false";
		} else if (key.compareTo("KeyList") == 0) {
			String keyList = "NotifyList,Name,Alias,Type,Value,Width,Height,Weight,Padding,Margin,Hide,Disable,BGColor";
			keyList += ",Clickable,OnClick";
			keyList += ",Text,TAlign,TColor,TSize";
			value = keyList;
		} else if (key.compareTo("Name") == 0) {
			value = (String) getTag();
		} else if (key.compareTo("Alias") == 0) {
			value = (String) getTag(R.integer.TAGOBJ_ALIAS);
		} else if (key.compareTo("Type") == 0) {
			value = "EDIT";
		} else if (key.compareTo("Width") == 0) {
			// Reports the raw layout param, which may be a pixel count or a negative constant such
			// as MATCH_PARENT (-1), not the parsed PGSSize.
			value = Integer.toString(getLayoutParams().width);
		} else if (key.compareTo("Height") == 0) {
			value = Integer.toString(getLayoutParams().height);
		} else if (key.compareTo("Weight") == 0) {
			value = Float.toString(this.weight);
		} else if (key.compareTo("Padding") == 0) {
			value = String.format("%d,%d,%d,%d",
					getPaddingLeft(), getPaddingTop(),
					getPaddingRight(), getPaddingBottom()
			);
		} else if (key.compareTo("Margin") == 0) {
			ViewGroup.MarginLayoutParams lp;
			lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
			value = String.format("%d,%d,%d,%d",
					lp.leftMargin, lp.topMargin,
					lp.rightMargin, lp.bottomMargin
			);
		} else if (key.compareTo("Hide") == 0) {
			// isShown is also false when an ancestor is hidden or the view is detached, so Hide
			// can read true while this view is itself VISIBLE.
			value = Boolean.toString(!isShown());
		} else if (key.compareTo("Disable") == 0) {
			value = Boolean.toString(!isEnabled());
		} else if (key.compareTo("BGColor") == 0) {
			value = ViewBuilder.backgroundColorName(this);
		} else if (key.compareTo("Clickable") == 0) {
			value = Boolean.toString(isClickable());
		} else if (key.compareTo("File") == 0) {
			value = this.fileSpec.getFile(0);
		} else if (key.compareTo("FilePath") == 0) {
			value = this.fileSpec.getUri();
		} else if (key.compareTo("FileSource") == 0) {
			String[] list = {"BUILTIN", "STATION", "STORAGE", "URI"};
			// The source type indexes this array, so getType must return 0 to 3.
			value = list[this.fileSpec.getType()];
		} else if (key.compareTo("NotifyList") == 0) {
			value = (String) getTag(R.integer.TAGOBJ_NOTIFYLIST);
		} else if (key.compareTo("OnClick") == 0) {
			value = (String) getTag(R.integer.TAGOBJ_ONCLICK);
		} else if ((key.compareTo("Text") == 0) || (key.compareTo("Value") == 0)) {
			value = getText().toString();
		} else if (key.compareTo("TAlign") == 0) {
			value = PGSCommand.textAlignToString(getGravity());
		} else if (key.compareTo("TColor") == 0) {
			// Gives the default color as a signed decimal ARGB int; for example, opaque white
			// reads as -1.
			value = Integer.toString(getTextColors().getDefaultColor());
		} else if (key.compareTo("TSize") == 0) {
			value = this.textSize.toString();
		}

		return(value);
	}

	@Override
	public final void addItem(String name, int id, Drawable image) {
		// Only id 0, the background slot, is used, and other ids are ignored.
		if(id == 0) {
			setBackgroundDrawable(image);
			// Besides re-measuring, requestLayout also performs any pending file reload.
			invalidate();
			requestLayout();
		}
	}

	@Override
	public final void setSource(PGSSource source) {
		// An empty source is ignored, and the current background and fileSpec stay in place.
		if(source == null || source.getFileCount() <= 0) { return; }
		this.fileSpec = source;

		int[] size = new int[2];
		final Drawable[] drawable = new Drawable[2];
		((PGSMonitorActivity) context).command.loadDrawables(context, (String) getTag(), this, this.fileSpec, drawable, size);
		setBackgroundDrawable(drawable[0]);
		// The loaded image's size becomes the minimum size, so the field is never drawn smaller
		// than its background.
		setMinimumWidth(size[0]);
		setMinimumHeight(size[1]);
	}

	@Override
	public final void removeItem(String name) { }

	@Override
	public final void clear() {
		// Restores the last size set through setValue, because Width and Height change these same
		// objects in place.
		getLayoutParams().width = this.width.getHorizontal();
		getLayoutParams().height = this.height.getVertical();
		requestLayout();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The flag is cleared before reloading because setSource calls setBackgroundDrawable, which
	 * itself requests layout. If the flag were still set, that nested call would start the reload
	 * again without end.
	 */
	@Override
	public void requestLayout() {
		// Reload the background once the file settings have changed.
		if(this.fileChanged) {
			this.fileChanged = false;
			setSource(this.fileSpec);
		}

		super.requestLayout();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The popup offset is added back so that the constructor's check of 100 or more restores
		// the flag.
		out.writeInt(this.typeCode + (this.popup ? 100 : 0));
		out.writeString((String) getTag());
		this.width.writeToParcel(out);
		this.height.writeToParcel(out);
		out.writeFloat(this.weight);

		// Written as plain text, in the position the Parcel constructor reads it after weight.
		out.writeString(getText().toString());
		this.textSize.writeToParcel(out);

		out.writeInt(getGravity());
		out.writeInt(getPaddingLeft());
		out.writeInt(getPaddingTop());
		out.writeInt(getPaddingRight());
		out.writeInt(getPaddingBottom());
		out.writeInt(getCurrentTextColor());
	}
}

/*
 * Wraps an Android TextView as a scriptable screen item: setValue and getValue map string keys
 * such as Width, TColor or Text onto view properties and read them back as strings. Sizes are held
 * as PGSSize objects built from the activity's command object, so the context must be a
 * PGSMonitorActivity. The list and source methods do nothing here. Instances survive a Parcel
 * round trip: writeToParcel writes fields in a fixed order, and the Parcel constructor reads them
 * back in that same order.
 */
package draretec.pgsmonitor.Objects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Objects;

import draretec.pgsmonitor.ItemSource;
import draretec.pgsmonitor.PGSCommand;
import draretec.pgsmonitor.PGSLayoutHelper;
import draretec.pgsmonitor.PGSMonitorActivity;
import draretec.pgsmonitor.PGSSize;
import draretec.pgsmonitor.PGSSource;
import draretec.pgsmonitor.R;
import draretec.pgsmonitor.ViewBuilder;

public class PGSText extends TextView implements ItemSource, Parcelable {
	private Context context;
	/**
	 * Kept separately so getValue can report it, since only LinearLayout params carry a weight.
	 */
	private float weight = 0f;
	/**
	 * Layout kind handed to PGSLayoutHelper; once stored it is always below 100, because the popup
	 * flag carries the offset.
	 */
	private int kind;
	/**
	 * Set only by the full constructor when the kind arrived at 100 or more; folded back into the
	 * kind when parceling.
	 */
	private boolean popup = false;
	
	@Override
	public final int getTypeCode() {
		return 10;
	}
	/**
	 * A text item has no list or source, so these three calls are ignored.
	 */
	@Override
	public final void addItem(String name, int index, Drawable drawable) {

	}
	@Override
	public final void removeItem(String name) {

	}
	@Override
	public final void setSource(PGSSource source) {

	}
	/**
	 * Keys are matched exactly and case-sensitively. An unknown key, or a value that throws
	 * NumberFormatException, leaves the view unchanged and returns 0. Only Width, Height, BGColor
	 * and Weight (when the params are LinearLayout ones) return 1.
	 */
	@Override
	public final int setValue(String key, String val) {
		try {
			if (key.compareTo("Name")==0) {
				setTag(val);
				return 0;
			}
			else if (key.compareTo("Alias")==0) {
				setTag(R.integer.TAGOBJ_ALIAS, val);
				return 0;
			}
			else if (key.compareTo("Type")==0) {
				return 0;
			}
			else if (key.compareTo("Width")==0) {
				// parseSize updates the stored PGSSize in place, so clear() later restores this
				// same size; getLayoutParams() must already be non-null here.
				width.parseSize(val);
				getLayoutParams().width = width.getHorizontal();
				return 1;
			}
			else if (key.compareTo("Height")==0) {
				height.parseSize(val);
				getLayoutParams().height = height.getVertical();
				return 1;
			}
			else if (key.compareTo("Weight")==0) {
				if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
					// Parsed before anything is assigned, so a bad number such as "1.x" leaves the
					// old weight in place.
					weight = Float.parseFloat(val);
					((LinearLayout.LayoutParams)getLayoutParams()).weight = weight;
					return 1;
				}
				else return 0;
			}
			else if (key.compareTo("Padding")==0) {
				((PGSMonitorActivity)context).command.applyPadding(this, val);				
				return 0;
			}
			else if (key.compareTo("Margin")==0) {
				((PGSMonitorActivity)context).command.applyMargins(this, val);				
				return 0;
			}
			else if (key.compareTo("BGColor")==0) {
				PGSCommand.applyBackgroundColor(this, val);
				return 1;
			}
			else if (key.compareTo("Hide")==0) {
				// INVISIBLE rather than GONE, so a hidden item keeps its space in the layout.
				setVisibility(Boolean.parseBoolean(val)?View.INVISIBLE:View.VISIBLE);
				return 0;
			}
			else if (key.compareTo("Disable")==0) {
				setEnabled(!Boolean.parseBoolean(val));
				return 0;
			}
			else if (key.compareTo("Clickable")==0) {
				setClickable(Boolean.parseBoolean(val));
				return 0;
			}
			else if (key.compareTo("OnClick")==0) {
				setTag(R.integer.TAGOBJ_ONCLICK, val);
				return 0;
			}			
			else if (key.compareTo("TAlign")==0) {
				PGSCommand.applyGravity(this, val);				
				return 0;
			}
			else if (key.compareTo("TColor")==0) {
				PGSCommand.applyTextColor(this, val);				
				return 0;
			}
			else if ((key.compareTo("Text")==0) || (key.compareTo("Value")==0)) {
				setText(val);
				return 0;
			}
			else if (key.compareTo("TSize")==0) {
				// A fresh PGSSize replaces textSize instead of parsing into the old one.
				PGSSize size = new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)context).command));
				size.parseSize(val);
				applyTextSize(size);
			}
		} catch (NumberFormatException e) {}
		return 0;
	}
	
	/**
	 * Keeps the size for getValue("TSize") and sets it in raw pixels, so the platform applies no
	 * further sp or dp scaling.
	 */
	private void applyTextSize( PGSSize tsize) {
		textSize = tsize;
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toPixels());
	}

	@Override
	public final String getValue(String key) {
		// Unknown keys return null.
		String value = null;
		if (key.compareTo("Popup")==0) {
			value = popup?"true":"false";
		}
		else if (key.compareTo("KeyList")==0) {
			value = "NotifyList,Name,Alias,Type,Value,Width,Height,Weight,Padding,Margin,Hide,Disable,BGColor";
			value +=",Clickable,OnClick"+",Text,TAlign,TColor,TSize";
		}
		else if (key.compareTo("Name")==0) {
			value = (String)getTag();
		}
		else if (key.compareTo("Alias")==0) {
			value = (String)getTag(R.integer.TAGOBJ_ALIAS);
		}
		else if (key.compareTo("Type")==0) {
			value = "TEXT";
		}
		else if (key.compareTo("Width")==0) {
			// Reports the layout width in pixels, or a negative MATCH_PARENT or WRAP_CONTENT
			// constant, not the string given to setValue.
			value = Integer.toString(getLayoutParams().width);
		}
		else if (key.compareTo("Height")==0) {
			value = Integer.toString(getLayoutParams().height);
		}
		else if (key.compareTo("Weight")==0) {
			value = Float.toString(weight);
		}
		else if (key.compareTo("Padding")==0) {
			value = String.format("%d,%d,%d,%d",getPaddingLeft(),getPaddingTop(),getPaddingRight(),getPaddingBottom());
		}
		else if (key.compareTo("Margin")==0) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)getLayoutParams();
			value = String.format("%d,%d,%d,%d", lp.leftMargin,lp.topMargin,lp.rightMargin,lp.bottomMargin);
		}
		else if (key.compareTo("Hide")==0) {
			// isShown also turns false when a parent is hidden, so this can report true for a view
			// whose own visibility is VISIBLE.
			value = Boolean.toString(!isShown());
		}
		else if (key.compareTo("Disable")==0) {
			value = Boolean.toString(!isEnabled());
		}
		else if (key.compareTo("BGColor")==0) {
			value = ViewBuilder.backgroundColorName(this);
		}
		else if (key.compareTo("Clickable")==0) {
			value = Boolean.toString(isClickable());
		}
		else if (key.compareTo("OnClick")==0) {
			value = (String)getTag(R.integer.TAGOBJ_ONCLICK);
		}
		else if (key.compareTo("TAlign")==0) {
			value = PGSCommand.textAlignToString(getGravity());
		}
		else if (key.compareTo("TColor")==0) {
			value = ViewBuilder.colorToName(getCurrentTextColor());
		}
		else if ((key.compareTo("Text")==0) || (key.compareTo("Value")==0)) {
			value = (String)getText();
		}
		else if (key.compareTo("TSize")==0) {
			value = textSize.toString();
		}
		return value;
	}
	/**
	 * Reapplies the stored width and height to the layout params and asks for a new layout pass.
	 */
	@Override
	public final void clear() {
		getLayoutParams().width = width.getHorizontal();
		getLayoutParams().height = height.getVertical();
		requestLayout();
	}
	private PGSSize width, height, textSize;
	
	public PGSText(Context context, String tag) {
		super(context);
		this.context = context;
		kind = 0;
		// Width and height start as CONTENT, so Width, Height and clear() have sizes to work on.
		width = new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)context).command));
		height = new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)context).command));
		textSize = new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)context).command));
		setTextColor(Color.BLACK);
		setTag(tag != null?tag:((PGSMonitorActivity)context).command.nextName());
	}
	
	public PGSText(Context context, int kind, String tag, PGSSize width, PGSSize height, float weight) {
		super(context);
		// kinds offset by 100 mark a popup object
		if (kind >= 100) {
			// Example: kind 103 becomes kind 3 with popup set, and writeToParcel writes 103 again.
			kind -= 100;
			popup = true;
		}
		this.context = context;
		this.kind = kind;
		this.width = width;
		this.height = height;
		this.weight = weight;
		textSize = new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)context).command));
		
		setTextColor(Color.BLACK);
		setTag(tag != null?tag:((PGSMonitorActivity)context).command.nextName());
		
		// createLayoutParams may return null, in which case no params are set here.
		ViewGroup.LayoutParams lp = PGSLayoutHelper.createLayoutParams(kind, width, height, weight);
		if (lp != null) setLayoutParams(lp);
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Java evaluates arguments left to right, so the reads follow writeToParcel's order: kind,
	 * tag, width and height as two ints each, then weight, text, text size, gravity, four paddings
	 * and text color.
	 */
	public PGSText(Context context, Parcel source) {
		this(context,source.readInt(), source.readString(), 
			new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)context).command),source.readInt(), source.readInt()),
			new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)context).command),source.readInt(), source.readInt()),
			source.readFloat());
		setText(source.readString());
		textSize = new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)context).command),source.readInt(), source.readInt());
		setGravity(source.readInt());
		setPadding(source.readInt(), source.readInt(), source.readInt(), source.readInt());
		setTextColor(source.readInt());
		// A size of zero pixels or less keeps the TextView's current text size.
		if (textSize.toPixels() > 0) applyTextSize(textSize);
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Folds the popup flag back into the kind as the 100 offset that the full constructor
		// strips.
		dest.writeInt(kind + (popup ? 100 : 0));
		dest.writeString((String)getTag());
		width.writeToParcel(dest);
		height.writeToParcel(dest);
		dest.writeFloat(weight);
		dest.writeString((String)getText());
		textSize.writeToParcel(dest);
		dest.writeInt(getGravity());
		dest.writeInt(getPaddingLeft());
		dest.writeInt(getPaddingTop());
		dest.writeInt(getPaddingRight());
		dest.writeInt(getPaddingBottom());
		dest.writeInt(getCurrentTextColor());
	}
	/**
	 * Exposed as CREATOR, the field name that Parcelable requires.
	 */
	public static final Parcelable.Creator CREATOR = new PGSTextCreator();
}

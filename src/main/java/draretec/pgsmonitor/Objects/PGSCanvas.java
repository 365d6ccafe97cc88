/*
 * An ImageView that applies attributes from JSON, reports them back as quoted key/value state
 * strings, and paints a decoded Picture over its normal content. applyAttributes stores each
 * listed key in a view property, a view tag or the width, height and weight fields. buildState
 * reads those same places back, but only when a request names this view by tag name, by name list
 * or by alias. Width and height specs reach the layout only when applyLayoutSize runs, which needs
 * layout params to exist. loadPicture fills the picture fields that draw paints after super.draw,
 * and writeToParcel writes selected state in a fixed order.
 */
package draretec.pgsmonitor.Objects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import draretec.pgsmonitor.Dimension;
import draretec.pgsmonitor.PropertyHolder;
import draretec.pgsmonitor.R;
import draretec.pgsmonitor.picture.PictureData;
import draretec.pgsmonitor.picture.PictureDecoder;

public class PGSCanvas extends ImageView implements PropertyHolder, Parcelable
{
	/**
	 * Key set looped over by applyAttributes and by the UPDATE branch of buildState, so its order
	 * is the output order of UPDATE strings. A key added here does nothing until applyAttributes
	 * gets a matching branch.
	 */
	static String[] attributeNames =
	{
		"Alias",
		"BGColor",
		"Clickable",
		"Disable",
		"File",
		"FilePath",
		"FileSource",
		"Height",
		"Hide",
		"Margin",
		"Name",
		"NotifyList",
		"Padding",
		"OnClick",
		"Text",
		"Type",
		"Value",
		"Weight",
		"Width"
	};
	private Context context;
	/**
	 * Set together with the bounds and clip only by loadPicture; draw skips painting while this is
	 * null.
	 */
	public Picture picture;
	public RectF pictureBounds;
	public RectF pictureClip;

	private int type;
	/**
	 * Parsed from "Width"/"Height" in applyAttributes, turned into layout params by
	 * applyLayoutSize, and written to the parcel.
	 */
	private Dimension widthSpec;
	private Dimension heightSpec;
	private float weight;
	private String filePath;
	
	@Override
	public final String buildState(String _stateType, String _viewName, String[] _viewNames, String _viewAlias, JSONObject _changes)
	{
		// Matching tries the exact tag name first, then any entry of _viewNames, then the
		// comma-separated alias list.
		boolean isViewNamed = false;
		
		String viewName  = (String)getTag();
		if (viewName != null && _viewName != null && viewName.compareTo(_viewName) == 0)
			isViewNamed = true;
		else if (viewName != null && _viewNames != null)
		{
			for (int i = 0; i < _viewNames.length; i++)
			{
				if (_viewNames[i].compareTo(viewName) == 0)
				{
					isViewNamed = true;
					break;
				}
			}
		}
		
		if (isViewNamed == false && _viewAlias != null)
		{
			String aliases = (String)getTag(R.integer.TAGOBJ_ALIAS);
			if (aliases != null)
			{
				// A limit of 0 drops trailing empty parts, so "a,b," gives ["a","b"]. Parts are
				// not trimmed, so "a, b" yields " b", which does not match "b".
				String[] array = aliases.split(",", 0);
				for (int i = 0; i < array.length; i++)
				{
					if (array[i].compareTo(_viewAlias) == 0)
					{
						isViewNamed = true;
						break;
					}
				}
			}
		}

		// Stays null when the view is not named or when the state type is neither CONDITION nor
		// UPDATE.
		String result = null;

		if (isViewNamed)
		{
			if (_stateType.compareTo("CONDITION") == 0)
			{
				result = "{";
				// The notify list sets both which attributes are reported and their order. For
				// example, ["Name","Width"] gives {'Name':'pump1','Width':'120'}.
				String[] notifyList = (String[])getTag(R.integer.TAGOBJ_NOTIFYLIST);
				for (String notifyItem: notifyList)
				{
					// The separator goes before each item whose reference differs from the list's
					// first element.
					if (notifyItem != notifyList[0])
						result += ",";
					String content = null;
					if (notifyItem.compareTo("Alias") == 0)
					{
						content = (String)getTag(R.integer.TAGOBJ_ALIAS);
					}
					else if (notifyItem.compareTo("BGColor") == 0)
					{
						// Backgrounds that are not plain colors, including no background, are
						// reported as TRANSPARENT.
						int color = (getBackground() instanceof ColorDrawable) ? ((ColorDrawable)getBackground()).getColor() : Color.TRANSPARENT;
						switch (color)
						{
						case Color.BLACK:
							content = "BLACK";
							break;
						case Color.DKGRAY:
							content = "DKGRAY";
							break;
						case Color.GRAY:
							content = "GRAY";
							break;
						case Color.LTGRAY:
							content = "LTGRAY";
							break;
						case Color.WHITE:
							content = "WHITE";
							break;
						case Color.RED:
							content = "RED";
							break;
						case Color.GREEN:
							content = "GREEN";
							break;
						case Color.BLUE:
							content = "BLUE";
							break;
						case Color.YELLOW:
							content = "YELLOW";
							break;
						case Color.CYAN:
							content = "CYAN";
							break;
						case Color.MAGENTA:
							content = "MAGENTA";
							break;
						case Color.TRANSPARENT:
							content = "TRANSPARENT";
							break;
						default:
							// Other colors print the whole ARGB int in hex, so an opaque
							// 0xFF123456 gives "#FF123456", alpha included.
							content = String.format("#%06X", color);
						}
					}
					else if (notifyItem.compareTo("Clickable") == 0)
					{
						content = Boolean.toString(isClickable());
					}
					else if (notifyItem.compareTo("Disable") == 0)
					{
						content = Boolean.toString(!isEnabled());
					}
					else if (notifyItem.compareTo("File") == 0)
					{
						content = filePath;
					}
					else if (notifyItem.compareTo("FilePath") == 0)
					{
					}
					else if (notifyItem.compareTo("FileSource") == 0)
					{
						String[] array = { "BUILTIN", "STATION", "STORAGE", "URI" };
					}
					else if (notifyItem.compareTo("Height") == 0)
					{
						content = Integer.toString(getHeight());
					}
					else if (notifyItem.compareTo("Hide") == 0)
					{
						// isShown is also false when an ancestor is hidden, so this can report
						// true while the view itself is VISIBLE.
						content = Boolean.toString(!isShown());
					}
					else if (notifyItem.compareTo("Margin") == 0)
					{
						ViewGroup.LayoutParams layParam = getLayoutParams();
						// Requires the parent to supply MarginLayoutParams; other param types
						// throw ClassCastException here.
						ViewGroup.MarginLayoutParams marParam = (ViewGroup.MarginLayoutParams)layParam;
						content = String.format("%d,%d,%d,%d", marParam.leftMargin, marParam.topMargin, marParam.rightMargin, marParam.bottomMargin);
					}
					else if (notifyItem.compareTo("Name") == 0)
					{
						content = (String)getTag();
					}
					else if (notifyItem.compareTo("OnClick") == 0)
					{
						content = (String)getTag(R.integer.TAGOBJ_ONCLICK);
					}
					else if (notifyItem.compareTo("Padding") == 0)
					{
						content = String.format("%d,%d,%d,%d", getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
					}
					else if (notifyItem.compareTo("Type") == 0)
					{
						content = "CANVAS";
					}
					else if (notifyItem.compareTo("Weight") == 0)
					{
						content = Float.toString(weight);
					}
					else if (notifyItem.compareTo("Width") == 0)
					{
						content = Integer.toString(getWidth());
					}

					// Null content and items with no branch, such as FilePath and FileSource,
					// produce an empty quoted value.
					result += "'" + notifyItem + "':'" + ((content != null)? content: "") + "'";
				}

				result += "}";
			}
			else if (_stateType.compareTo("UPDATE") == 0)
			{
				result = "{";
				for (String attrTag: PGSCanvas.attributeNames)
				{
					if (_changes.isNull(attrTag) == false)
					{
						// result refers to the "{" literal only until the first append creates a
						// new string, so the comma goes before every entry but the first.
						if (result != "{")
							result += ",";

						try
						{
							// getString converts non-string JSON values, so a numeric 120 is
							// emitted as '120'.
							String content = _changes.getString(attrTag);
							result += "'" + attrTag + "':'" + ((content != null)? content: "") + "'";
						}
						catch (JSONException _e)
						{
							_e.printStackTrace();
						}
					}
				}

				result += "}";
			}
		}
		
		return result;
	}

	@Override
	public final void loadPicture(String _fileName, int _type, Drawable _alternative)
	{
		try
		{
			// Reads from the app's private files directory. Any IOException, including a missing
			// file, leaves the previous picture in place and skips the redraw.
			InputStream fis = context.openFileInput(_fileName);

			PictureData pd = PictureDecoder.decode(context, fis);

			fis.close();

			this.picture = pd.getPicture();
			this.pictureBounds = pd.getBounds();
			this.pictureClip = pd.getClip();

			invalidate();
		}
		catch (IOException _e)
		{
		}
	}

	@Override
	public final void applyAttributes(JSONObject _jsonData)
	{
		for (String attrTag: attributeNames)
		{
			try
			{
				// isNull is true both for absent keys and for JSON null, so only present keys are
				// applied.
				if (_jsonData.isNull(attrTag))
					continue;

				String attrVal = _jsonData.getString(attrTag);

				if (attrTag.compareTo("Alias") == 0)
				{
					setTag(R.integer.TAGOBJ_ALIAS, attrVal);
				}
				else if (attrTag.compareTo("BGColor") == 0)
				{
					// parseColor throws IllegalArgumentException for unknown strings; the handler
					// below skips that attribute and goes on with the rest.
					setBackgroundColor(Color.parseColor(attrVal));
				}
				else if (attrTag.compareTo("Clickable") == 0)
				{
					setClickable(Boolean.parseBoolean(attrVal));
				}
				else if (attrTag.compareTo("Disable") == 0)
				{
					// The meaning is inverted: "true" disables the view. parseBoolean treats
					// anything except a case-insensitive "true" as false.
					setEnabled(!Boolean.parseBoolean(attrVal));
				}
				else if (attrTag.compareTo("File") == 0)
				{
				}
				else if (attrTag.compareTo("FilePath") == 0)
				{
				}
				else if (attrTag.compareTo("FileSource") == 0)
				{
				}
				else if (attrTag.compareTo("Height") == 0)
				{
					heightSpec.parse(attrVal);
				}
				else if (attrTag.compareTo("Hide") == 0)
				{
					// INVISIBLE keeps the view's layout space, unlike GONE.
					setVisibility(Boolean.parseBoolean(attrVal)? View.INVISIBLE : View.VISIBLE);
				}
				else if (attrTag.compareTo("Margin") == 0)
				{
					String[] array = attrVal.split(",");
					// Fewer than four parts are ignored and extra parts are dropped. A non-numeric
					// part throws NumberFormatException, an IllegalArgumentException, which the
					// handler below swallows. For example, "4,8,4,8" sets left 4, top 8, right 4
					// and bottom 8.
					if (array.length >= 4)
					{
						int left = Integer.parseInt(array[0]);
						int top = Integer.parseInt(array[1]);
						int right = Integer.parseInt(array[2]);
						int bottom = Integer.parseInt(array[3]);

						ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)getLayoutParams();
						mlp.setMargins(left, top, right, bottom);
					}
				}
				else if (attrTag.compareTo("Name") == 0)
				{
					setTag(attrVal);
				}
				else if (attrTag.compareTo("OnClick") == 0)
				{
					setTag(R.integer.TAGOBJ_ONCLICK, attrVal);
				}
				else if (attrTag.compareTo("Padding") == 0)
				{
					String[] array = attrVal.split(",");
					if (array.length >= 4)
					{
						int left = Integer.parseInt(array[0]);
						int top = Integer.parseInt(array[1]);
						int right = Integer.parseInt(array[2]);
						int bottom = Integer.parseInt(array[3]);

						setPadding(left, top, right, bottom);
					}
				}
				else if (attrTag.compareTo("Type") == 0)
				{
				}
				else if (attrTag.compareTo("Weight") == 0)
				{
					// Weight is only stored here and read back by buildState and writeToParcel.
					weight = Float.parseFloat(attrVal);
				}
				else if (attrTag.compareTo("Width") == 0)
				{
					widthSpec.parse(attrVal);
				}
			}
			catch (JSONException | IllegalArgumentException _e)
			{
			}
		}
	}

	// View type id of the canvas
	@Override
	public final int getViewType()
	{
		return 17;
	}

	@Override
	public final void applyLayoutSize()
	{
		ViewGroup.LayoutParams params = getLayoutParams();
		// The param fields are changed in place, which does not schedule a layout on its own;
		// requestLayout makes the new size take effect.
		params.width = widthSpec.toLayoutWidth();
		params.height = heightSpec.toLayoutHeight();

		requestLayout();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void draw(Canvas _canvas)
	{
		// The background and image drawable are drawn first, so the picture is painted on top in
		// the canvas's current coordinates.
		super.draw(_canvas);

		if (picture != null)
		{
			picture.draw(_canvas);
		}
	}

	@Override
	public void writeToParcel(Parcel dst, int flags)
	{
		// The order of these writes forms the parcel layout, so a reader must read the same fields
		// in the same sequence.
		dst.writeInt(type);

		widthSpec.writeToParcel(dst);
		heightSpec.writeToParcel(dst);

		dst.writeFloat(weight);

		dst.writeString((String)getTag());

		dst.writeInt(getPaddingLeft());
		dst.writeInt(getPaddingTop());
		dst.writeInt(getPaddingRight());
		dst.writeInt(getPaddingBottom());

		dst.writeString(filePath);

		dst.writeString((String)getTag(R.integer.TAGOBJ_ONCLICK));
	}

	public static final Parcelable.Creator CREATOR = new PGSCanvasCreator();

	protected PGSCanvas(Context context)
	{
		super(context);
		// Kept for loadPicture, which opens files and decodes pictures through this context.
		this.context = context;
	}
}

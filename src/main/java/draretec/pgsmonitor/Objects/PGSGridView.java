/*
 * Wraps an Android grid whose cells come from a PGSGridAdapter, and exposes the same string key
 * and value interface as the edit object. It adds a Data key that appends comma-separated items or
 * clears them. Item clicks go to the hosting activity, which must implement
 * AdapterView.OnItemClickListener. The FileOff and FileOn images become the adapter's two
 * drawables; setting either one only flags a reload, which the next requestLayout performs. The
 * plain tag is held in a private string instead of View's tag storage, and Parcel state is written
 * and read in one fixed order that includes the adapter's own data.
 */
package draretec.pgsmonitor.Objects;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.util.Objects;

import draretec.pgsmonitor.ItemSource;
import draretec.pgsmonitor.PGSCommand;
import draretec.pgsmonitor.PGSGridAdapter;
import draretec.pgsmonitor.PGSLayoutHelper;
import draretec.pgsmonitor.PGSMonitorActivity;
import draretec.pgsmonitor.PGSSize;
import draretec.pgsmonitor.PGSSource;
import draretec.pgsmonitor.R;
import draretec.pgsmonitor.ViewBuilder;
import draretec.pgsmonitor.ViewEntry;

public class PGSGridView extends GridView
		implements Parcelable, ItemSource {
	/**
	 * The Parcelable framework looks up this exact field name to rebuild grids from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new PGSGridViewCreator();

	private boolean popup = false;
	/**
	 * The four file keys set this flag, and requestLayout clears it before reloading the item
	 * images.
	 */
	private boolean fileChanged = false;

	private Context context;

	private int typeCode;
	private PGSSize width;
	private PGSSize height;
	private float weight;
	/**
	 * Backs the overridden getTag and setTag; keyed tags such as Alias or OnClick still use View's
	 * own keyed store.
	 */
	private String tagText;
	private PGSSource fileSpec;

	public PGSGridView(Context context, int type, final String tag, PGSSize width, PGSSize height, float weight) {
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
		this.fileSpec = new PGSSource(Objects.requireNonNull(((PGSMonitorActivity) context).command));

		// A null tag is replaced by a name that the command generates.
		setTag((tag == null) ? ((PGSMonitorActivity)context).command.nextName() : tag);

		ViewGroup.LayoutParams lp = PGSLayoutHelper.createLayoutParams(type, width, height, weight);
		if(lp != null) {
			this.setLayoutParams(lp);
		}

		// A context that does not implement the click listener throws ClassCastException here.
		this.setOnItemClickListener((AdapterView.OnItemClickListener) context);
		this.setClickable(true);
		this.setHorizontalFadingEdgeEnabled(true);
		this.setVerticalFadingEdgeEnabled(true);
		this.setHorizontalScrollBarEnabled(true);
		// Leaves 3 pixel gaps between cells in both directions.
		this.setHorizontalSpacing(3);
		this.setVerticalSpacing(3);
	}

	public PGSGridView(Context context, Parcel parcel) {
		// The arguments are read left to right as type, tag, width pair, height pair and weight,
		// which matches writeToParcel.
		this(context, parcel.readInt(), parcel.readString(),
				new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)context).command), parcel.readInt(), parcel.readInt()),
				new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)context).command), parcel.readInt(), parcel.readInt()),
				parcel.readFloat()
			);

		// The adapter reads its own data right after weight, and the column count is taken from
		// the restored adapter.
		PGSGridAdapter adapter = new PGSGridAdapter(context, true);
		adapter.readFromParcel(context, parcel);
		setNumColumns(adapter.getColumnCount());
		setAdapter(adapter);

		// Padding comes last, after the adapter data, as in writeToParcel.
		this.setPadding(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt());
	}

	@Override
	public final int getTypeCode() {
		// A constant code for grid objects, separate from the stored typeCode.
		return 18;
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
				width.parseSize(value);
				getLayoutParams().width = width.getHorizontal();
				result = 1;
			} else if (key.compareTo("Height") == 0) {
				height.parseSize(value);
				getLayoutParams().height = height.getVertical();
				result = 1;
			} else if (key.compareTo("Weight") == 0) {
				// Weight only applies to LinearLayout params; for any other parent the value is
				// dropped and 0 is returned.
				if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
					weight = Float.parseFloat(value);
					((LinearLayout.LayoutParams) getLayoutParams()).weight = weight;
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
			} else if (key.compareTo("FileOff") == 0) {
				// FileOff and FileOn fill slots 0 and 1, and setSource loads nothing until both
				// slots count.
				fileSpec.setFile(0, value);
				fileChanged = true;
				result = 2;
			} else if (key.compareTo("FileOn") == 0) {
				fileSpec.setFile(1, value);
				fileChanged = true;
				result = 2;
			} else if (key.compareTo("FilePath") == 0) {
				fileSpec.setUri(value);
				fileChanged = true;
				result = 2;
			} else if (key.compareTo("FileSource") == 0) {
				fileSpec.parseType(value);
				fileChanged = true;
				result = 2;
			} else if (key.compareTo("OnClick") == 0) {
				setTag(R.integer.TAGOBJ_ONCLICK, value);
				result = 0;
			} else if ((key.compareTo("Text") == 0) || (key.compareTo("Value") == 0)) {
			}
		}
		catch(NumberFormatException e) { return(0); }

        try {
        	// The first chain never matches Data, so this step only acts on that key. Clear, in
        	// any case, empties the adapter; any other value is split on commas and appended in
        	// order, for example "a,b,c" adds three items. "a,,b" adds an empty middle item, while
        	// "a,b," adds two, because String.split drops trailing empty strings.
        	if(key.compareTo("Data") == 0) {
				if(value.compareToIgnoreCase("Clear") == 0) {
					((PGSGridAdapter) getAdapter()).clearItems();
				} else {
					String[] list = value.split(",");

					for (int i = 0; i < list.length; ++i)
						((PGSGridAdapter) getAdapter()).addItem(list[i]);
				}
				((PGSGridAdapter) getAdapter()).notifyDataSetChanged();
				result = 1;
			}
		}
		catch(NumberFormatException e) { }

        return(result);
	}

	@Override
	public final String getValue(String key) {
		// Stays null for any key that is not listed below.
		String value = null;

		if (key.compareTo("Popup") == 0) {
			value = popup ? "true" : "false";
		} else if (key.compareTo("KeyList") == 0) {
			String keyList = "NotifyList,Name,Alias,Type,Value,Width,Height,Weight,Padding,Margin,Hide,Disable,BGColor";
			keyList += ",Clickable,OnClick";
			keyList += ",FileOff,FileOn,FileSource,FilePath";
			keyList += ",TSize";
			keyList += ",Data,ColumnHeight,Columns";
			value = keyList;
		} else if (key.compareTo("Name") == 0) {
			value = (String) getTag();
		} else if (key.compareTo("Alias") == 0) {
			value = (String) getTag(R.integer.TAGOBJ_ALIAS);
		} else if (key.compareTo("Type") == 0) {
			value = "GRID";
		} else if (key.compareTo("Width") == 0) {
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
			// can read true while the grid is VISIBLE.
			value = Boolean.toString(!isShown());
		} else if (key.compareTo("Disable") == 0) {
			value = Boolean.toString(!isEnabled());
		} else if (key.compareTo("BGColor") == 0) {
			value = ViewBuilder.backgroundColorName(this);
		} else if (key.compareTo("Clickable") == 0) {
			value = Boolean.toString(isClickable());
		} else if (key.compareTo("FileOff") == 0) {
			value = fileSpec.getFile(0);
		} else if (key.compareTo("FileOn") == 0) {
			value = fileSpec.getFile(1);
		} else if (key.compareTo("FilePath") == 0) {
			value = fileSpec.getUri();
		} else if (key.compareTo("FileSource") == 0) {
			String[] list = {"BUILTIN", "STATION", "STORAGE", "URI"};
			// The source type indexes this array, so getType must return 0 to 3.
			value = list[fileSpec.getType()];
		} else if (key.compareTo("OnClick") == 0) {
			value = (String) getTag(R.integer.TAGOBJ_ONCLICK);
		} else if(key.compareTo("Value") == 0) {
			// Value is the position of the entry stored under the adapter holder tag, or "0" when
			// no entry is stored.
			ViewEntry ve = ((ViewEntry) getTag(R.integer.TAGOBJ_GRIDADAPTER_HOLDER));

			value = (ve != null) ? Integer.toString(ve.position) : "0";
		} else if(key.compareTo("Text") == 0) {
			ViewEntry ve = ((ViewEntry) getTag(R.integer.TAGOBJ_GRIDADAPTER_HOLDER));
			if(ve == null) {
				value = "";
			} else {
				// Treats the entry's view as a PGSText and asks it for its own Text key.
				PGSText pgsText = (PGSText) (ve.view);
				value = ((ve != null) ? pgsText.getValue("Text") : "");
			}
		}

		return(value);
	}

	@Override
	public final void addItem(String name, int id, Drawable image) {
		// Builds a new adapter from the current one and installs it, so the grid rebinds every
		// cell. Id 0 sets activeDrawable, id 1 sets inactiveDrawable, and any other id reinstalls
		// the new adapter unchanged.
		PGSGridAdapter adapter = (PGSGridAdapter) getAdapter();
		PGSGridAdapter newAdapter = new PGSGridAdapter(adapter);

		if(id == 0) {
			newAdapter.activeDrawable = image;
		} else if(id == 1) {
			newAdapter.inactiveDrawable = image;
		}

		setAdapter(newAdapter);
		invalidate();
		// Besides re-measuring, requestLayout also performs any pending file reload.
		requestLayout();
	}

	@Override
	public final void setSource(PGSSource source) {
		// Needs at least two files, one for each drawable; with fewer, nothing changes.
		if(source == null || source.getFileCount() < 2) { return; }
		fileSpec = source;

		int[] size = new int[2];
		final Drawable[] drawable = new Drawable[2];
		((PGSMonitorActivity)context).command.loadDrawables(context, (String) getTag(), this, fileSpec, drawable, size);

		((PGSGridAdapter) getAdapter()).activeDrawable = drawable[0];
		((PGSGridAdapter) getAdapter()).inactiveDrawable = drawable[1];
	}

	@Override
	public final void removeItem(String name) { }

	@Override
	public final void clear() {
		// Restores the last size set through setValue, because Width and Height change these same
		// objects in place.
		getLayoutParams().width = width.getHorizontal();
		getLayoutParams().height = height.getVertical();
		requestLayout();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public Object getTag() {
		return(tagText);
	}

	@Override
	public void requestLayout() {
		// Reload the item images once the file settings have changed.
		if (fileChanged) {
			fileChanged = false;
			// The flag is cleared first, so a layout request made while loading does not start the
			// reload again.
			setSource(fileSpec);
		}

		super.requestLayout();
	}

	@Override
	public void setTag(final Object tagText) {
		// The cast means a tag that is not a String throws ClassCastException, and null clears the
		// name.
		this.tagText = (String) tagText;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The popup offset is added back so that the constructor's check of 100 or more restores
		// the flag.
		out.writeInt(typeCode + (popup ? 100 : 0));
		out.writeString((String) getTag());
		width.writeToParcel(out);
		height.writeToParcel(out);
		out.writeFloat(weight);
		((PGSGridAdapter) getAdapter()).writeToParcel(out);
		out.writeInt(getPaddingLeft());
		out.writeInt(getPaddingTop());
		out.writeInt(getPaddingRight());
		out.writeInt(getPaddingBottom());
	}
}

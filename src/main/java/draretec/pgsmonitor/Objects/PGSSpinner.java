/*
 * Wraps an Android Spinner as a named object that can be saved and edited. The constructor sets
 * the name, layout params and item-selection listener. The Parcel constructor rebuilds it together
 * with a PGSGridAdapter that holds the items, and setValue and getValue expose its properties as
 * strings. writeToParcel casts the adapter to PGSGridAdapter, so no other adapter type can be
 * saved. The context must be a PGSMonitorActivity that also implements OnItemSelectedListener.
 */
package draretec.pgsmonitor.Objects;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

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

/**
 * Spinner that is saved and restored through a Parcel and edited by name through setValue and
 * getValue. Drawable items and file sources are not used.
 */
public class PGSSpinner extends Spinner implements Parcelable, ItemSource {
    /**
     * Set when the type code passed in was 100 or more; writeToParcel adds the 100 back.
     */
    private boolean popup = false;
    private Context context;
    /**
     * Type code without the popup offset, used for layout params and when writing the parcel.
     */
    private int typeCode;
    /**
     * Parsed size specs; setValue and clear turn them into layout param sizes.
     */
    private PGSSize widthValue, heightValue;
    private float weight;

    public PGSSpinner(Context context, int typeCode, String objectName, PGSSize widthValue, PGSSize heightValue, float weight) {
        super(context);
        // Type codes of 100 and above mark a popup and are stored less 100. For example, 105
        // becomes 5 with popup set.
        if (typeCode >= 100) {
            this.typeCode = typeCode - 100;
            popup = true;
        } else {
            this.typeCode = typeCode;
        }

        this.context = context;
        this.widthValue = widthValue;
        this.heightValue = heightValue;
        this.weight = weight;

        // A missing name is replaced by the next generated name from the command.
        if (objectName == null) objectName = ((PGSMonitorActivity) context).command.nextName();

        setTag(objectName);

        // The helper may return null, in which case no layout params are set here.
        ViewGroup.LayoutParams lp = PGSLayoutHelper.createLayoutParams(this.typeCode, widthValue, heightValue, weight);
        if (lp != null) setLayoutParams(lp);

        // Selections are reported to the context, so the context must implement
        // OnItemSelectedListener or this cast throws.
        setOnItemSelectedListener((OnItemSelectedListener) context);
        setClickable(true);
        setHorizontalFadingEdgeEnabled(true);
        setHorizontalScrollBarEnabled(true);
        setVerticalFadingEdgeEnabled(true);

    }

    public PGSSpinner(Context context, Parcel parcel) {
        // Reads follow writeToParcel: type code, name, two sizes, weight, adapter contents,
        // padding, then the selected item.
        this(context, parcel.readInt(), parcel.readString(),
                new PGSSize(Objects.requireNonNull(((PGSMonitorActivity) context).command), parcel.readInt(), parcel.readInt()),
                new PGSSize(Objects.requireNonNull(((PGSMonitorActivity) context).command), parcel.readInt(), parcel.readInt()),
                parcel.readFloat());

        // Set the Adapter
        PGSGridAdapter adapter = new PGSGridAdapter(context, false);
        // The adapter reads its items from the parcel right after the weight and before padding
        // and selection.
        adapter.readFromParcel(context, parcel);
        setAdapter(adapter);
        setPadding(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt());
        // Selection is restored after the adapter is set, so the position refers to the restored
        // items.
        setSelection(parcel.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Popup is folded back into the type code as +100, matching the constructor.
        p.writeInt(typeCode + (popup ? 100 : 0));
        p.writeString((String) getTag());
        widthValue.writeToParcel(p);
        heightValue.writeToParcel(p);
        p.writeFloat(weight);

        // Requires the adapter to be a PGSGridAdapter; it writes its own items where the Parcel
        // constructor reads them.
        PGSGridAdapter adapter = (PGSGridAdapter) getAdapter();
        adapter.writeToParcel(p);
        p.writeInt(getPaddingLeft());
        p.writeInt(getPaddingTop());
        p.writeInt(getPaddingRight());
        p.writeInt(getPaddingBottom());
        // May be -1 when nothing is selected, the value Spinner reports as INVALID_POSITION.
        p.writeInt(getSelectedItemPosition());

    }

    public static final Creator CREATOR = new PGSSpinnerCreator();

    @Override
    public final int getTypeCode() {
        return 19;
    }

    @Override
    public final int setValue(String Name, String Value) {
        try {
            if (Name.compareTo("Name") == 0) {
                setTag(Value);
            } else if (Name.compareTo("Alias") == 0) {
                setTag(R.integer.TAGOBJ_ALIAS, Value);
            } else if (Name.compareTo("Type") == 0) {
                // The type cannot be changed
            } else if (Name.compareTo("Width") == 0) {
                widthValue.parseSize(Value);
                getLayoutParams().width = widthValue.getHorizontal();
                return 1;
            } else if (Name.compareTo("Height") == 0) {
                heightValue.parseSize(Value);
                getLayoutParams().height = heightValue.getVertical();
                return 1;
            } else if (Name.compareTo("Weight") == 0) {
                // Weight only applies when the layout params are LinearLayout params; otherwise
                // nothing is stored.
                if (this.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    weight = Float.parseFloat(Value);
                    ((LinearLayout.LayoutParams) getLayoutParams()).weight = weight;
                    return 1;
                }
            } else if (Name.compareTo("Padding") == 0) {
                ((PGSMonitorActivity) context).command.applyPadding(this, Value);
            } else if (Name.compareTo("Margin") == 0) {
                ((PGSMonitorActivity) context).command.applyMargins(this, Value);
            } else if (Name.compareTo("BGColor") == 0) {
                PGSCommand.applyBackgroundColor(this, Value);
                return 1; // A new color is committed
            } else if (Name.compareTo("Hide") == 0) {
                // INVISIBLE keeps the spinner's space in the layout.
                setVisibility(Boolean.parseBoolean(Value) ? View.INVISIBLE : View.VISIBLE);
            } else if (Name.compareTo("Disable") == 0) {
                setEnabled(Boolean.parseBoolean(Value) ? false : true);
            } else if (Name.compareTo("Clickable") == 0) {
                setClickable(Boolean.parseBoolean(Value));
            } else if (Name.compareTo("OnClick") == 0) {
                setTag(R.integer.TAGOBJ_ONCLICK, Value);
            } else if (Name.compareTo("Value") == 0) {
                // Value is an item position; positions at or beyond the item count are ignored, so
                // with 3 items 3 is dropped and 2 selects the last item.
                int position = Integer.parseInt(Value);
                if (position < getCount()) setSelection(position);
            }
        } catch(NumberFormatException e){

        }
            return 0;
    }

    @Override
    public final String getValue(String Name) {
        String Value = null;

        if (Name.compareTo("Popup") == 0) {
            Value = popup ? "true" : "false";
        } else if (Name.compareTo("KeyList") == 0) {
            Value = "NotifyList,Name,Alias,Type,Value,Width,Height,Weight,Padding,Margin,Hide,Disable,BGColor";
            Value = Value + ",Clickable,OnClick";
        } else if (Name.compareTo("Name") == 0) {
            Value= (String) getTag();
        } else if (Name.compareTo("Alias") == 0) {
            Value= (String) getTag(R.integer.TAGOBJ_ALIAS);
        } else if (Name.compareTo("Type") == 0) {
            Value = "PULLDOWN";
        } else if (Name.compareTo("Width") == 0) {
            Value = Integer.toString(this.getLayoutParams().width);
        } else if (Name.compareTo("Height") == 0) {
            Value = Integer.toString(this.getLayoutParams().height);
        } else if (Name.compareTo("Weight") == 0) {
            Value = Float.toString(weight);
        } else if (Name.compareTo("Padding") == 0) {
            Value = String.format("%d,%d,%d,%d", getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        } else if (Name.compareTo("Margin") == 0) {
            // Requires margin-capable layout params; other types make this cast throw.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
            Value = String.format("%d,%d,%d,%d", lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin);
        } else if (Name.compareTo("Hide") == 0) {
            // isShown also turns false when an ancestor is hidden.
            Value = Boolean.toString(!isShown());
        } else if (Name.compareTo("Disable") == 0) {
            Value = Boolean.toString(!isEnabled());
        } else if (Name.compareTo("BGColor") == 0) {
            Value = ViewBuilder.backgroundColorName(this);
        } else if (Name.compareTo("Clickable") == 0) {
            Value = Boolean.toString(isClickable());
        } else if (Name.compareTo("OnClick") == 0) {
            Value = (String)getTag(R.integer.TAGOBJ_ONCLICK);
        } else if (Name.compareTo("Value") == 0) {
            // Reports the selected position, or -1 when nothing is selected.
            Value = Integer.toString(getSelectedItemPosition());
        }
        return Value;
    }

    @Override
    public final void addItem(String source, int position, Drawable image)
    {

    }

    @Override
    public final void removeItem(String source)
    {
        
    }

    @Override
    public final void setSource(PGSSource file) {

    }

    @Override
    public final void clear() {
        // Resets the layout size from the stored specs and requests a new layout.
        getLayoutParams().width = widthValue.getHorizontal();
        getLayoutParams().height = heightValue.getVertical();
        requestLayout();
    }

}

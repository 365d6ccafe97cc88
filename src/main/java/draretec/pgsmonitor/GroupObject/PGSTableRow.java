/*
 * A table row that is set up and queried through string key/value pairs and that writes itself and
 * its children into a Parcel. Width and height specs, weight and mode are kept so that any change
 * to one of them rebuilds the layout params from the whole set through PGSLayoutHelper. The Parcel
 * constructor reads fields in the exact order writeToParcel writes them, with the children last.
 * Enabling, clearing and removing items are forwarded to the direct children.
 */
package draretec.pgsmonitor.GroupObject;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import java.util.Objects;

import draretec.pgsmonitor.ItemSource;
import draretec.pgsmonitor.PGSLayoutHelper;
import draretec.pgsmonitor.PGSMonitorActivity;
import draretec.pgsmonitor.PGSSize;
import draretec.pgsmonitor.PGSSource;
import draretec.pgsmonitor.ViewBuilder;

public class PGSTableRow extends TableRow implements ItemSource, Parcelable {
    private final String tagPrefix = "PG@PGSTableRow:";
    /**
     * Mode for createLayoutParams, without the popup offset.
     */
    private int mode;
    private PGSSize widthSpec;
    private PGSSize heightSpec;
    private float weight;
    /**
     * Stored so Align can be reported and parcelled; only values above 0 are passed to setGravity.
     */
    private int gravity;
    /**
     * Set only by the constructor and carried through the parcel inside the mode value.
     */
    private boolean popup = false;

	public PGSTableRow(Context context, int mode, PGSSize width, PGSSize height, float weight) {
	    super(context);

        // a mode of 99 or more marks a popup layout
        if (mode >= 99) {
            popup = true;
            // For example, a mode of 101 gives popup true and mode 1, and 101 is what
            // writeToParcel writes back.
            mode -= 100;
        }
        this.mode = mode;
        this.widthSpec = width;
        this.heightSpec = height;
        this.weight = weight;

        // Without params from the helper, the view keeps its current ones.
        ViewGroup.LayoutParams params = PGSLayoutHelper.createLayoutParams(mode, width, height, weight);
       if (params != null) {
            this.setLayoutParams(params);
        }
	}
	
	/**
	 * The in.readInt() calls run left to right, giving mode, width pair, height pair, then weight.
	 * The context cast requires a PGSMonitorActivity, and requireNonNull throws if its command is
	 * null.
	 */
	public PGSTableRow(Context context, Parcel in) {
		this(context, in.readInt(), new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)context).command), in.readInt(), in.readInt()),
                 new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)context).command), in.readInt(), in.readInt()), in.readFloat());
        gravity = in.readInt();
        if (gravity > 0) {
            setGravity(gravity);
        }
        // Left, top, right and bottom, as writeToParcel writes them.
        setPadding(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        PGSLayoutHelper.readChildren(this, in);
	}

    @Override
    public final int getTypeCode() {
        return 3;
    }

    /**
     * Exact, case-sensitive key match; Type, Layout and unknown keys are ignored. A bad number,
     * such as Weight "x", throws NumberFormatException before weight is assigned, so the old
     * weight stays.
     */
    @Override
    public final int setValue(String key, String Value) {
        int rt = 0;
		
        try {
            if ((key.compareTo("Name")) == 0) {
                this.setTag(Value);
            } else if ((key.compareTo("Type")) == 0) {
            } else if ((key.compareTo("Layout")) == 0) {
            } else if ((key.compareTo("Width")) == 0) {/* get width size */
                widthSpec.parseSize(Value);
                // All three specs go in so changing width keeps the height and weight.
                ViewGroup.LayoutParams params = PGSLayoutHelper.createLayoutParams(mode, widthSpec, heightSpec, weight);
                if (params != null) {
                    this.setLayoutParams(params);
                }
            } else if ((key.compareTo("Height")) == 0) {/* get height size */
                heightSpec.parseSize(Value);
                ViewGroup.LayoutParams params = PGSLayoutHelper.createLayoutParams(mode, widthSpec, heightSpec, weight);
                if (params != null) {
                    this.setLayoutParams(params);
                }
            } else if ((key.compareTo("Weight")) == 0) {/* get weight */
                weight = Float.parseFloat(Value);
                ViewGroup.LayoutParams params = PGSLayoutHelper.createLayoutParams(mode, widthSpec, heightSpec, weight);
                if (params != null) {
                    this.setLayoutParams(params);
                }
            } else if ((key.compareTo("Padding")) == 0) {
                PGSMonitorActivity.instance.command.applyPadding(this, Value);
            } else if ((key.compareTo("Margin")) == 0) {
                PGSMonitorActivity.instance.command.applyMargins(this, Value);
            } else if ((key.compareTo("BGColor")) == 0) {
                PGSMonitorActivity.instance.command.applyBackgroundColor(this, Value);
            } else if ((key.compareTo("Align")) == 0) {
                gravity = PGSMonitorActivity.instance.command.parseGravity(Value);
                if (gravity > 0) {
                    this.setGravity(gravity);
                }
            } else if ((key.compareTo("Hide")) == 0) {
                boolean hide = Boolean.parseBoolean(Value);
                // Only "true", ignoring case, hides the row; INVISIBLE still reserves its space.
                this.setVisibility(hide ? View.INVISIBLE: View.VISIBLE);
            } else if ((key.compareTo("Disable")) == 0) {
                boolean disable = Boolean.parseBoolean(Value);
                this.setEnabled(!disable);
            }
        } catch (NumberFormatException e) {
            rt = 0;
        }
        return(rt);
    }

    @Override
    public final String getValue(String key) {
        String rt = null;
        ViewGroup.MarginLayoutParams lp;

        if ((key.compareTo("Popup")) == 0) {
            rt = popup ? "true": "false";
        } else if ((key.compareTo("KeyList")) == 0) {
            rt = "NotifyList,Name,Align,Type,Layout,Value,Width,Height,Weight,Padding,Margin,Hide,Disable,BGColor";
        } else if ((key.compareTo("Name")) == 0) {
            rt = (String)this.getTag();
        } else if ((key.compareTo("Type")) == 0) {
            rt = "GROUP";
        } else if ((key.compareTo("Layout")) == 0) {
            rt = "TABLEROW";
        } else if ((key.compareTo("Width")) == 0) {
            // The current laid-out pixel width, which is 0 until the row has been laid out.
            rt = Integer.toString(this.getWidth());
        } else if ((key.compareTo("Height")) == 0) {
            rt = Integer.toString(this.getHeight());
        } else if ((key.compareTo("Weight")) == 0) {
            rt = Float.toString(weight);
        } else if ((key.compareTo("Padding")) == 0) {
            rt = String.format("%d,%d,%d,%d", this.getPaddingLeft(), this.getPaddingTop(),
                               this.getPaddingRight(), this.getPaddingBottom());
        } else if ((key.compareTo("Margin")) == 0) {
            // Throws ClassCastException unless the params are MarginLayoutParams.
            lp = (ViewGroup.MarginLayoutParams)this.getLayoutParams();
            rt = String.format("%d,%d,%d,%d", lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin);
        } else if ((key.compareTo("Hide")) == 0) {
            // isShown also reports hidden when a parent is invisible or the row is detached.
            rt = Boolean.toString(!this.isShown());/* not use View.getVisibility() */
        } else if ((key.compareTo("Disable")) == 0) {
            rt = Boolean.toString(!this.isEnabled());
        } else if ((key.compareTo("BGColor")) == 0) {
            rt = ViewBuilder.backgroundColorName(this);
        } else if ((key.compareTo("Align")) == 0) {
            rt = PGSMonitorActivity.instance.command.gravityToString(gravity);
        }
		return(rt);
	}
	
    @Override
	public final void addItem(String id, int resId, Drawable drawable) { }

    @Override
    public final void setSource(PGSSource listener) { }

    @Override
    public final void clear() {
        // Restores the params' width and height from the specs in place, then clears every child,
        // which must implement ItemSource.
        this.getLayoutParams().width = widthSpec.getHorizontal();
        this.getLayoutParams().height = heightSpec.getVertical();
        for (int i = 0; i < getChildCount(); i++) {
            ((ItemSource)this.getChildAt(i)).clear();
        }
    }

    @Override
    public final void removeItem(String name) {
        // Forwards the name to each direct child; a child that is not an ItemSource throws
        // ClassCastException.
        for (int i = 0; i < getChildCount(); i++) {
            ((ItemSource)this.getChildAt(i)).removeItem(name);
        }
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void setEnabled(boolean state) {
        // Direct children first, then the row itself.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(state);
        }
        super.setEnabled(state);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The popup offset is written back, so a row restored from a parcel keeps Popup.
        out.writeInt(this.mode + (popup ? 100 : 0));
        widthSpec.writeToParcel(out);
        heightSpec.writeToParcel(out);
        out.writeFloat(this.weight);
        out.writeInt(gravity);
        out.writeInt(this.getPaddingLeft());
        out.writeInt(this.getPaddingTop());
        out.writeInt(this.getPaddingRight());
        out.writeInt(this.getPaddingBottom());
        // Children go last to match the read order in the constructor.
        PGSLayoutHelper.writeChildren(this, out);
    }

    /**
     * Static CREATOR field that Android uses to rebuild the row from a parcel.
     */
    public static final Parcelable.Creator CREATOR = new TableRowCreator();
}

/*
 * A table layout that the monitor configures through string key/value pairs and can flatten into a
 * Parcel together with its children. Mode, size specs and weight are kept as fields and passed
 * together to PGSLayoutHelper.createLayoutParams whenever one of them changes. writeToParcel and
 * the Parcel constructor share one order: mode with its popup offset, width spec, height spec,
 * weight, gravity, the four paddings, then the children. Enable state, clear and removeItem are
 * pushed down to the direct children.
 */
package draretec.pgsmonitor.GroupObject;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import java.util.Objects;

import draretec.pgsmonitor.ItemSource;
import draretec.pgsmonitor.PGSLayoutHelper;
import draretec.pgsmonitor.PGSMonitorActivity;
import draretec.pgsmonitor.PGSSize;
import draretec.pgsmonitor.PGSSource;
import draretec.pgsmonitor.ViewBuilder;

public class PGSTableLayout extends TableLayout implements ItemSource, Parcelable {
    private final String tagPrefix = "PG@PGSTableLayout:";
    /**
     * Layout mode handed to createLayoutParams, stored after the popup offset is taken off.
     */
    private int mode;
    private PGSSize widthSpec;
    private PGSSize heightSpec;
    private float weight;
    /**
     * Last gravity from the parcel or the Align key; a value of 0 or less is never applied to the
     * view but is still written out and reported.
     */
    private int gravity;
    private boolean popup = false;

	public PGSTableLayout(Context context, int mode, PGSSize width, PGSSize height, float weight) {
	    super(context);

        // a mode of 99 or more marks a popup layout
        if (mode >= 99) {
            popup = true;
            // For example, 102 becomes a popup with mode 2, and writeToParcel writes 102 back.
            mode -= 100;
        }
        this.mode = mode;
        this.widthSpec = width;
        this.heightSpec = height;
        this.weight = weight;

        // A null result leaves whatever layout params the view already has.
        ViewGroup.LayoutParams params = PGSLayoutHelper.createLayoutParams(mode, width, height, weight);
       if (params != null) {
            this.setLayoutParams(params);
        }
	}
	
	/**
	 * Java evaluates arguments left to right, so the reads take mode, the width pair, the height
	 * pair and weight in that order. The context must be a PGSMonitorActivity with a non-null
	 * command.
	 */
	public PGSTableLayout(Context context, Parcel in) {
		this(context, in.readInt(), new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)context).command), in.readInt(), in.readInt()),
                 new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)context).command), in.readInt(), in.readInt()), in.readFloat());
        gravity = in.readInt();
        if (gravity > 0) {
            setGravity(gravity);
        }
        setPadding(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        // Children are read only after every field of this layout.
        PGSLayoutHelper.readChildren(this, in);
	}

    @Override
    public final int getTypeCode() {
        return 2;
    }

    /**
     * Keys must match exactly, case included; Type, Layout and unknown keys change nothing. A
     * NumberFormatException, such as Weight set to "abc", is caught; weight stays unchanged
     * because parseFloat throws before the assignment.
     */
    @Override
    public final  int setValue(String key, String Value) {
        int rt = 0;

        try {
            if ((key.compareTo("Name")) == 0) {
                this.setTag(Value);
            } else if ((key.compareTo("Type")) == 0) {
            } else if ((key.compareTo("Layout")) == 0) {
            } else if ((key.compareTo("Width")) == 0) {/* get width size */
                widthSpec.parseSize(Value);
                // Rebuilt from all three specs so the new width keeps the current height and
                // weight.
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
                // parseBoolean is true only for "true" in any case; INVISIBLE hides the table but
                // keeps its space.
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
            rt = "TABLE";
        } else if ((key.compareTo("Width")) == 0) {
            // Reports the laid-out pixel width, not the spec, so it is 0 before the first layout
            // pass.
            rt = Integer.toString(this.getWidth());
        } else if ((key.compareTo("Height")) == 0) {
            rt = Integer.toString(this.getHeight());
        } else if ((key.compareTo("Weight")) == 0) {
            rt = Float.toString(weight);
        } else if ((key.compareTo("Padding")) == 0) {
            rt = String.format("%d,%d,%d,%d", this.getPaddingLeft(), this.getPaddingTop(),
                               this.getPaddingRight(), this.getPaddingBottom());
        } else if ((key.compareTo("Margin")) == 0) {
            // Assumes MarginLayoutParams; other params types throw ClassCastException here.
            lp = (ViewGroup.MarginLayoutParams)this.getLayoutParams();
            rt = String.format("%d,%d,%d,%d", lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin);
        } else if ((key.compareTo("Hide")) == 0) {
            // isShown is also false when an ancestor is hidden or the view is not attached.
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
        // Resets the size fields of the current params in place, then clears each child; each
        // child must be an ItemSource, and params must not be null.
        this.getLayoutParams().width = widthSpec.getHorizontal();
        this.getLayoutParams().height = heightSpec.getVertical();
        for (int i = 0; i < getChildCount(); i++) {
            ((ItemSource)this.getChildAt(i)).clear();
        }
    }

    @Override
    public final void removeItem(String name) {
        for (int i = 0; i < getChildCount(); i++) {
            ((ItemSource)this.getChildAt(i)).removeItem(name);
        }
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void setEnabled(boolean state) {
        // Direct children are updated first; a child that overrides setEnabled the same way, such
        // as PGSTableRow, passes it further down.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(state);
        }
        super.setEnabled(state);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The popup offset is written back, so a layout rebuilt from a parcel keeps Popup.
        out.writeInt(this.mode + (popup ? 100 : 0));
        // The constructor reads each size back as two ints.
        widthSpec.writeToParcel(out);
        heightSpec.writeToParcel(out);
        out.writeFloat(this.weight);
        out.writeInt(gravity);
        out.writeInt(this.getPaddingLeft());
        out.writeInt(this.getPaddingTop());
        out.writeInt(this.getPaddingRight());
        out.writeInt(this.getPaddingBottom());
        PGSLayoutHelper.writeChildren(this, out);
    }

    /**
     * Android finds the parcel creator through this static field named CREATOR.
     */
    public static final Parcelable.Creator CREATOR = new TableLayoutCreator();
}

/*
 * Implements a frame container group whose properties are read and changed through string keys and
 * values, and which can be written to and rebuilt from a Parcel. The constructor separates the
 * popup flag from the layout code and installs layout params that the layout helper builds from
 * the code, sizes and weight. setValue later edits those params in place. clear, removeItem and
 * setEnabled pass down to each direct child, clear and removeItem through the child's ItemSource
 * interface. The Parcel constructor must read fields in the order writeToParcel writes them, with
 * the children last.
 */
package draretec.pgsmonitor.GroupObject;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Objects;

import draretec.pgsmonitor.ViewBuilder;
import draretec.pgsmonitor.ItemSource;
import draretec.pgsmonitor.PGSCommand;
import draretec.pgsmonitor.PGSLayoutHelper;
import draretec.pgsmonitor.PGSMonitorActivity;
import draretec.pgsmonitor.PGSSize;
import draretec.pgsmonitor.PGSSource;

public class PGSFrameLayout extends FrameLayout implements Parcelable, ItemSource {
    private final String tag = "PG@PGSFrameLayout:";
    private int layoutCode;
    private PGSSize widthDim;
    private PGSSize heightDim;
    private float weight;
    private int gravity;
    private boolean popup = false;

    /**
     * The adjusted code is what reaches createLayoutParams, so the helper never sees the popup
     * offset. When the helper returns null, no params are set here, and setValue, getValue and
     * clear then rely on a parent having assigned them.
     */
    public PGSFrameLayout(Context context, int layoutCode, PGSSize widthDim, PGSSize heightDim, float weight) {
        super(context);
        // codes of 99 and above mark a popup group
        if (layoutCode >= 99) { popup = true; layoutCode -= 100; }
        // A popup code has 100 subtracted before it is stored, so 103 is kept as 3 with popup set.
        // The Parcel gets the offset back, so a restored group is still a popup.
        this.layoutCode = layoutCode;
        this.widthDim = widthDim;
        this.heightDim = heightDim;
        this.weight = weight;

        ViewGroup.LayoutParams lp = PGSLayoutHelper.createLayoutParams(layoutCode, widthDim, heightDim, weight);
        if (lp != null) this.setLayoutParams(lp);
    }

    /**
     * Java evaluates the arguments left to right, so the reads follow the written order: the code,
     * two ints per size for width and then height, then the weight. The context must be the
     * monitor activity with a non-null command, or the cast or requireNonNull throws.
     */
    public PGSFrameLayout(Context context, Parcel source){
        this(context, source.readInt(),
                new PGSSize(Objects.requireNonNull(((PGSMonitorActivity) context).command), source.readInt(), source.readInt()),
                new PGSSize(Objects.requireNonNull(((PGSMonitorActivity) context).command), source.readInt(), source.readInt()),
                source.readFloat());
        // A gravity of zero or less is kept for the next write but not applied, which leaves the
        // default foreground gravity.
        gravity = source.readInt();
        if (gravity > 0) {
            setForegroundGravity(gravity);
        }

        setPadding(source.readInt(), source.readInt(), source.readInt(), source.readInt());
        PGSLayoutHelper.readChildren(this, source);
    }

    public static final Parcelable.Creator CREATOR = new FrameLayoutCreator();

    @Override
    public final int getTypeCode() { return 6; }
    /**
     * Returns 1 only when Width, Height or an applicable Weight updated the params, and 0
     * otherwise, including for unknown keys and for any NumberFormatException, which is swallowed.
     * A bad Weight leaves the stored weight as it was because parseFloat throws before the
     * assignment. Hide uses INVISIBLE, so a hidden group keeps its space.
     */
    @Override
    public final int setValue(String curkey, String curvalue) {
        try {
            if (curkey.compareTo("Name") == 0) this.setTag(curvalue);
            else if ((curkey.compareTo("Type") == 0) || (curkey.compareTo("Layout") == 0)) ;
            else if (curkey.compareTo("Width") == 0){
                widthDim.parseSize(curvalue);
                this.getLayoutParams().width = widthDim.getHorizontal();
                return 1;
            }
            else if (curkey.compareTo("Height") == 0){
                heightDim.parseSize(curvalue);
                this.getLayoutParams().height = heightDim.getVertical();
                return 1;
            }
            else if (curkey.compareTo("Weight") == 0) {
                // With params from any other parent, the key falls through to return 0 and the
                // weight is not stored.
                if (this.getLayoutParams() instanceof LinearLayout.LayoutParams){
                    weight = Float.parseFloat(curvalue);
                    ((LinearLayout.LayoutParams)this.getLayoutParams()).weight = weight;
                    return 1;
                }
            }
            else if (curkey.compareTo("Padding") == 0)
                PGSMonitorActivity.instance.command.applyPadding(this, curvalue);
            else if (curkey.compareTo("Margin") == 0)
                PGSMonitorActivity.instance.command.applyMargins(this, curvalue);
            else if (curkey.compareTo("BGColor") == 0)
                PGSCommand.applyBackgroundColor(this, curvalue);
            else if (curkey.compareTo("Align") == 0)
                if ((gravity = PGSCommand.parseGravity(curvalue)) > 0) {
                    // The assignment in the condition stores the parsed gravity even when it is
                    // not positive, so getValue reports it while the view keeps its old gravity.
                    // The empty else below closes this inner if, so the next else-if attaches to
                    // the Align test.
                    this.setForegroundGravity(gravity);
                }else;
            else if (curkey.compareTo("Hide") == 0)
                this.setVisibility((Boolean.parseBoolean(curvalue))? ViewGroup.INVISIBLE : ViewGroup.VISIBLE);
            else if (curkey.compareTo("Disable") == 0)
                this.setEnabled(!Boolean.parseBoolean(curvalue));
        }catch(NumberFormatException e) {}
        return 0;
    }

    /**
     * Returns null for unmatched keys. Width and Height report the params values, which can be the
     * framework's negative match-parent or wrap-content constants rather than pixels. Hide is the
     * inverse of isShown, so it is also true when an ancestor is hidden.
     */
    @Override
    public final String getValue(String curkey) {
        String  s = null;
        if (curkey.compareTo("Popup") == 0)
            s = popup?"true":"false";
        else if (curkey.compareTo("Name") == 0)
            s = (String)this.getTag();
        else if (curkey.compareTo("Type") == 0)
            s = "GROUP";
        else if (curkey.compareTo("Layout") == 0)
            s = "FRAME";
        else if (curkey.compareTo("Width") == 0)
            s = Integer.toString(this.getLayoutParams().width);
        else if (curkey.compareTo("Height") == 0)
            s = Integer.toString(this.getLayoutParams().height);
        else if (curkey.compareTo("Weight") == 0)
            s = Float.toString(weight);
        else if (curkey.compareTo("Padding") == 0)
            s = String.format("%d,%d,%d,%d", this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), this.getPaddingBottom());
        else if (curkey.compareTo("Margin") == 0) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
            s = String.format("%d,%d,%d,%d", margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
        }else if (curkey.compareTo("Hide") == 0)
            s = Boolean.toString(!this.isShown());
        else if (curkey.compareTo("Disable") == 0)
            s = Boolean.toString(!this.isEnabled());
        else if (curkey.compareTo("BGColor") == 0)
            s = ViewBuilder.backgroundColorName(this);
        else if (curkey.compareTo("Align") == 0)
            s = PGSCommand.gravityToString(gravity);
        return s;
    }

    @Override
    public final void addItem(String itemKey, int resId, Drawable dr){}
    @Override
    public final void setSource(PGSSource ds){}

    /**
     * Restores the params size from the stored size objects and then clears each direct child; a
     * child that does not implement ItemSource makes the cast throw.
     */
    @Override
    public final void clear(){
        this.getLayoutParams().width = widthDim.getHorizontal();
        this.getLayoutParams().height = heightDim.getVertical();
        for (int i = 0; i < this.getChildCount(); i++)
            ((ItemSource)this.getChildAt(i)).clear();
    }
    @Override
    public final void removeItem(String curValue){
        for (int i = 0; i < this.getChildCount(); i++)
            ((ItemSource)this.getChildAt(i)).removeItem(curValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void setEnabled(boolean enable) {
        for (int i = 0; i < this.getChildCount(); i++)
            this.getChildAt(i).setEnabled(enable);
        super.setEnabled(enable);
    }

    /**
     * The popup offset of 100 is added back so the reading constructor sets the flag again. This
     * write order is the contract the Parcel constructor reads against.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(layoutCode + (popup ? 100 : 0));
        widthDim.writeToParcel(dest);
        heightDim.writeToParcel(dest);
        dest.writeFloat(weight);

        dest.writeInt(gravity);

        dest.writeInt(this.getPaddingLeft());
        dest.writeInt(this.getPaddingTop());
        dest.writeInt(this.getPaddingRight());
        dest.writeInt(this.getPaddingBottom());

        PGSLayoutHelper.writeChildren(this, dest);
    }

}

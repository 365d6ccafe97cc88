/*
 * Implements a linear container group that arranges its children in a row or a column, configured
 * through string keys and values and saved to and rebuilt from a Parcel. Besides the keys the
 * frame group takes, it stores an alias in a separate tag slot and switches orientation through
 * the Vertical key. The constructor splits off the popup flag, clears the background and installs
 * helper-built params, which setValue then edits in place. Its Parcel layout carries the
 * orientation twice, and the reading constructor mirrors that order exactly.
 */
package draretec.pgsmonitor.GroupObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Objects;

import draretec.pgsmonitor.ViewBuilder;
import draretec.pgsmonitor.ItemSource;
import draretec.pgsmonitor.PGSCommand;
import draretec.pgsmonitor.PGSLayoutHelper;
import draretec.pgsmonitor.PGSMonitorActivity;
import draretec.pgsmonitor.PGSSize;
import draretec.pgsmonitor.PGSSource;
import draretec.pgsmonitor.R;

public class PGSLinearLayout extends LinearLayout implements Parcelable, ItemSource {
    private final String tag = "PG@PGSLinearLayout:";
    private int layoutCode;
    private PGSSize widthDim;
    private PGSSize heightDim;
    private float weight;
    private int gravity;
    private boolean popup = false;

    /**
     * The background is set transparent before the params are installed, and the code without the
     * popup offset is what the helper sees.
     */
    public PGSLinearLayout(Context context, int layoutCode, PGSSize widthDim, PGSSize heightDim, float weight) {
        super(context);
        // codes of 99 and above mark a popup group
        if (layoutCode >= 99) { popup = true; layoutCode -= 100; }
        this.layoutCode = layoutCode;
        this.widthDim = widthDim;
        this.heightDim = heightDim;
        this.weight = weight;
        this.setBackgroundColor(Color.TRANSPARENT);
        ViewGroup.LayoutParams lp = PGSLayoutHelper.createLayoutParams(layoutCode, widthDim, heightDim, weight);
        if (lp != null) this.setLayoutParams(lp);
    }

    /**
     * Arguments are evaluated left to right, so the reads run in order: the code, the width ints,
     * the height ints, then the weight. The cast and requireNonNull need the monitor activity with
     * a non-null command.
     */
    public PGSLinearLayout(Context context, Parcel source){
        this(context, source.readInt(),
                new PGSSize(Objects.requireNonNull(((PGSMonitorActivity) context).command), source.readInt(), source.readInt()),
                new PGSSize(Objects.requireNonNull(((PGSMonitorActivity) context).command), source.readInt(), source.readInt()),
                source.readFloat());
        // Here gravity goes to setGravity, which places the children inside the layout. A value of
        // zero or less is kept but not applied.
        gravity = source.readInt();
        if (gravity > 0) {
            this.setGravity(gravity);
        }
        // The orientation is read twice because writeToParcel writes it twice: first as a 1 or 0
        // vertical flag, then after the padding as the raw getOrientation value. The second
        // setOrientation is the one that stays, and both reads are needed to keep the padding and
        // the children at the right positions.
        this.setOrientation((source.readInt()==1)?LinearLayout.VERTICAL :LinearLayout.HORIZONTAL);
        setPadding(source.readInt(), source.readInt(), source.readInt(), source.readInt());
        this.setOrientation(source.readInt());
        PGSLayoutHelper.readChildren(this, source);
    }

    public static final Parcelable.Creator CREATOR = new LinearLayoutCreator();

    @Override
    public final int getTypeCode() { return 0; }

    /**
     * Returns 1 only when Width, Height or an applicable Weight changed the params, and 0
     * otherwise; a NumberFormatException is swallowed. Alias goes to a second tag slot keyed by a
     * resource id, leaving the Name tag intact. Vertical takes a boolean string, and anything
     * other than true, in any letter case, means horizontal.
     */
    @Override public  final int setValue(String curkey, String curvalue) {
        try {
            if (curkey.compareTo("Name") == 0) this.setTag(curvalue);
            else if (curkey.compareTo("Alias") == 0) this.setTag(R.integer.TAGOBJ_ALIAS, curvalue);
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
                // Weight only applies under a LinearLayout parent. Otherwise it is neither stored
                // nor applied, and 0 is returned.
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
                    // Only positive parsed gravity is applied, though the field keeps any value.
                    // The empty else keeps the chain on the Align test.
                    this.setGravity(gravity);
                }else;
            else if (curkey.compareTo("Hide") == 0)
                this.setVisibility((Boolean.parseBoolean(curvalue))? ViewGroup.INVISIBLE : ViewGroup.VISIBLE);
            else if (curkey.compareTo("Disable") == 0)
                this.setEnabled(!Boolean.parseBoolean(curvalue));
            else if (curkey.compareTo("Vertical") == 0)
                this.setOrientation((!Boolean.parseBoolean(curvalue))? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        }catch(NumberFormatException e) {}
        return 0;
    }

    /**
     * KeyList returns a fixed comma-separated list of key names, and keys that none of the tests
     * below match return null. Width and Height are params values. Hide is the inverse of isShown,
     * so a hidden ancestor also makes it read true.
     */
    @Override
    public final String getValue(String curkey) {
        String  s = null;
        if (curkey.compareTo("Popup") == 0)
            s = popup?"true":"false";
        else if (curkey.compareTo("KeyList") == 0)
            s = "NotifyList,Name,Alias,Align,Type,Layout,Value,Width,Height,Weight,Padding,Margin,Hide,Disable,BGColor,Vertical";
        else if (curkey.compareTo("Name") == 0)
            s = (String)this.getTag();
        else if (curkey.compareTo("Alias") == 0)
            s = (String)this.getTag(R.integer.TAGOBJ_ALIAS);
        else if (curkey.compareTo("Type") == 0)
            s = "GROUP";
        else if (curkey.compareTo("Layout") == 0)
            s = "LINEAR";
        else if (curkey.compareTo("Width") == 0)
            s = Integer.toString(this.getLayoutParams().width);
        else if (curkey.compareTo("Height") == 0)
            s = Integer.toString(this.getLayoutParams().height);
        else if (curkey.compareTo("Weight") == 0)
            s = Float.toString(weight);
        else if (curkey.compareTo("Padding") == 0)
            s = String.format("%d,%d,%d,%d", this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), this.getPaddingBottom());
        else if (curkey.compareTo("Margin") == 0) {
            // Requires MarginLayoutParams; the cast throws otherwise.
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
        else if (curkey.compareTo("Vertical") == 0)
            s = Boolean.toString((this.getOrientation()==LinearLayout.VERTICAL));
        return s;
    }
    @Override public final void addItem(String itemKey, int resId, Drawable dr){}
    @Override public final void setSource(PGSSource ds){}

    @Override
    public final void clear(){
        this.getLayoutParams().width = widthDim.getHorizontal();
        this.getLayoutParams().height = heightDim.getVertical();
        // A relayout is requested after the params are edited in place so that the restored size
        // takes effect. Each direct child must implement ItemSource for the cast in the loop.
        this.requestLayout();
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
    public void requestLayout(){
        super.requestLayout();
    }

    /**
     * Children are switched before the group itself, so Disable reaches the whole subtree through
     * nested groups with this override.
     */
    @Override
    public void setEnabled(boolean enable) {
        for (int i = 0; i < this.getChildCount(); i++)
            this.getChildAt(i).setEnabled(enable);
        super.setEnabled(enable);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The popup offset of 100 is added back so the reading constructor restores the flag.
        dest.writeInt(layoutCode + (popup ? 100 : 0));
        widthDim.writeToParcel(dest);
        heightDim.writeToParcel(dest);
        dest.writeFloat(weight);

        dest.writeInt(gravity);

        // The orientation is written here as a vertical flag and again as the raw value after the
        // padding, and the Parcel constructor reads both in these positions.
        dest.writeInt((this.getOrientation()==LinearLayout.VERTICAL)?1:0);

        dest.writeInt(this.getPaddingLeft());
        dest.writeInt(this.getPaddingTop());
        dest.writeInt(this.getPaddingRight());
        dest.writeInt(this.getPaddingBottom());

        dest.writeInt(this.getOrientation());

        PGSLayoutHelper.writeChildren(this, dest);
    }

}

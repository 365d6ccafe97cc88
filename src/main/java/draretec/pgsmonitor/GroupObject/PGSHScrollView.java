/*
 * Implements a horizontally scrolling group with the same string-key interface and Parcel field
 * order as the frame group. Unlike the frame group, Width, Height and Weight here rebuild the
 * whole params object from the three stored values instead of editing it. getValue reports the
 * laid-out width and height. Children are walked for clear, removeItem and setEnabled, and
 * writeToParcel fixes the field order that the Parcel constructor reads back.
 */
package draretec.pgsmonitor.GroupObject;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import draretec.pgsmonitor.ViewBuilder;
import draretec.pgsmonitor.ItemSource;
import draretec.pgsmonitor.PGSCommand;
import draretec.pgsmonitor.PGSLayoutHelper;
import draretec.pgsmonitor.PGSMonitorActivity;
import draretec.pgsmonitor.PGSSize;
import draretec.pgsmonitor.PGSSource;

public class PGSHScrollView extends HorizontalScrollView implements Parcelable, ItemSource {
    private final String tag = "PG@PGSScrollView:";
    private int layoutCode;
    private PGSSize widthDim;
    private PGSSize heightDim;
    private float weight;
    private int gravity;
    private boolean popup = false;

    public PGSHScrollView(Context context, int layoutCode, PGSSize widthDim, PGSSize heightDim, float weight) {
        super(context);
        // codes of 99 and above mark a popup group
        if (layoutCode >= 99) { popup = true; layoutCode -= 100; }
        // A popup code has 100 subtracted before it is stored, for example 105 becomes 5. The
        // Parcel gets the offset back, so a restored group is still a popup.
        this.layoutCode = layoutCode;
        this.widthDim = widthDim;
        this.heightDim = heightDim;
        this.weight = weight;
        ViewGroup.LayoutParams lp = PGSLayoutHelper.createLayoutParams(layoutCode, widthDim, heightDim, weight);
        if (lp != null) this.setLayoutParams(lp);
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    public PGSHScrollView(Context context, Parcel in) {
        // Each size object reads its own fields from the parcel here, and left-to-right argument
        // evaluation keeps those reads between the layout code and the weight. Unlike the frame
        // group, the command is passed without a null check.
        this(context, in.readInt(), new PGSSize(((PGSMonitorActivity)context).command, in),
                new PGSSize(((PGSMonitorActivity)context).command, in), in.readFloat());
        // Only positive gravity is applied, but the value is kept for the next write.
        this.gravity = in.readInt();
        if (this.gravity > 0) this.setForegroundGravity(this.gravity);
        this.setPadding(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        PGSLayoutHelper.readChildren(this, in);
    }

    public static final Parcelable.Creator CREATOR = new HScrollViewCreator();

    @Override public final int getTypeCode() { return 8; }
    /**
     * Always returns 0, including after size and weight changes. A NumberFormatException from a
     * bad value is swallowed, which leaves the earlier state in place.
     */
    @Override public final int setValue(String curkey, String curvalue) {
        try {
            if (curkey.compareTo("Name") == 0) this.setTag(curvalue);
            else if ((curkey.compareTo("Type") == 0) || (curkey.compareTo("Layout") == 0)) ;
            else if (curkey.compareTo("Width") == 0){
                widthDim.parseSize(curvalue);
                // A fresh params object is built from all three stored values and installed. If
                // the helper returns null, the current params stay, but the parsed size is still
                // kept for clear and the next write.
                ViewGroup.LayoutParams lp = PGSLayoutHelper.createLayoutParams(layoutCode, widthDim, heightDim, weight);
                if (lp != null) this.setLayoutParams(lp);
            }
            else if (curkey.compareTo("Height") == 0){
                heightDim.parseSize(curvalue);
                ViewGroup.LayoutParams lp = PGSLayoutHelper.createLayoutParams(layoutCode, widthDim, heightDim, weight);
                if (lp != null) this.setLayoutParams(lp);
            }
            else if (curkey.compareTo("Weight") == 0){
                // Weight is stored before the params are rebuilt, so a value that fails to parse
                // throws first and changes nothing.
                weight = Float.parseFloat(curvalue);
                ViewGroup.LayoutParams lp = PGSLayoutHelper.createLayoutParams(layoutCode, widthDim, heightDim, weight);
                if (lp != null) this.setLayoutParams(lp);
            }
            else if (curkey.compareTo("Padding") == 0)
                PGSMonitorActivity.instance.command.applyPadding(this, curvalue);
            else if (curkey.compareTo("Margin") == 0)
                PGSMonitorActivity.instance.command.applyMargins(this, curvalue);
            else if (curkey.compareTo("BGColor") == 0)
                PGSCommand.applyBackgroundColor(this, curvalue);
            else if (curkey.compareTo("Align") == 0)
                if ((gravity = PGSCommand.parseGravity(curvalue)) > 0) {
                    // Parsed gravity is stored even when it is not positive, but it is only
                    // applied when positive. The empty else below keeps the else-if chain on the
                    // Align test.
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
     * Width and Height are the laid-out pixel size from getWidth and getHeight, so they read 0
     * before the first layout and may differ from the requested size, while the frame group
     * reports params values. Unmatched keys return null.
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
            s = "HSCROLL";
        else if (curkey.compareTo("Width") == 0)
            s = Integer.toString(this.getWidth());
        else if (curkey.compareTo("Height") == 0)
            s = Integer.toString(this.getHeight());
        else if (curkey.compareTo("Weight") == 0)
            s = Float.toString(weight);
        else if (curkey.compareTo("Padding") == 0)
            s = String.format("%d,%d,%d,%d", this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), this.getPaddingBottom());
        else if (curkey.compareTo("Margin") == 0) {
            // The params must be MarginLayoutParams, or this cast throws.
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
    /**
     * A group takes no items or data source, so these do nothing.
     */
    @Override public final void addItem(String itemKey, int resId, Drawable dr){}
    @Override public final void setSource(PGSSource ds){}

    @Override
    public final void clear(){
        // These lines edit the current params in place rather than rebuilding them as setValue
        // does, and no new layout is requested here.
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

    /**
     * Children are switched before the group itself, and child groups with this override repeat
     * the walk down the tree.
     */
    @Override
    public void setEnabled(boolean enable) {
        for (int i = 0; i < this.getChildCount(); i++)
            this.getChildAt(i).setEnabled(enable);
        super.setEnabled(enable);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adds the popup offset of 100 back so the flag survives a round trip; keep this order in
        // step with the Parcel constructor.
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

/*
 * Implements a draggable slider on top of PGSProgressBar. Touch events become a progress value,
 * and each progress change moves a thumb drawable that onDraw paints over the bar, centered across
 * the track. The thumb comes from the third slot of the drawables array filled by setSource or
 * addItem, or is a default gradient when that slot is empty, and its size drives both measuring
 * and the touch-to-value mapping. Touch, slide and release are reported to a PGSSlideBarListener
 * taken from the context. State goes to a Parcel in the order the Parcel constructor reads it
 * back, and named properties are read and written as strings.
 */
package draretec.pgsmonitor.Objects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Objects;

import draretec.pgsmonitor.ItemSource;
import draretec.pgsmonitor.PGSCommand;
import draretec.pgsmonitor.PGSMonitorActivity;
import draretec.pgsmonitor.PGSSize;
import draretec.pgsmonitor.PGSSource;
import draretec.pgsmonitor.R;
import draretec.pgsmonitor.ViewBuilder;

/**
 * Slider built on PGSProgressBar that lets the user drag a thumb drawable along the track. It is
 * saved and restored through a Parcel and edited by name through setValue and getValue.
 */
public class PGSSlideBar extends PGSProgressBar implements Parcelable, ItemSource {
    /**
     * Receives touch, slide and release callbacks, and null turns them off; the first constructor
     * casts the context to this type, so that context must implement it.
     */
    private PGSSlideBarListener listener;
    Drawable thumb;
    private int thumbHeight, thumbWidth;
    /**
     * When false, onTouchEvent ignores every event, as it also does while the view is disabled.
     */
    boolean touchEnabled;
    /**
     * When true, releasing the thumb moves progress to 0 or 100, whichever side of 50 it was on.
     */
    private boolean snapToEnds = false;

    public PGSSlideBar(Context context, int typeCode, String tag, PGSSize widthValue, PGSSize heightValue, float weight)
    {
        super(context,typeCode,tag,widthValue,heightValue,weight);
        touchEnabled=true;
        listener = (PGSSlideBarListener) context;
    }

    public PGSSlideBar(Context context, Parcel parcel)
    {
        // Reads in the order writeToParcel writes: type code, name, width and height sizes as two
        // ints each, then weight; the context must be a PGSMonitorActivity whose command is
        // non-null.
        this(context,parcel.readInt(), parcel.readString(), new PGSSize(Objects.requireNonNull(((PGSMonitorActivity) context).command),parcel.readInt(),parcel.readInt()), new PGSSize(Objects.requireNonNull(((PGSMonitorActivity) context).command),parcel.readInt(),parcel.readInt()), parcel.readFloat());
        vertical = parcel.readInt() != 0;
        // Layout size and then padding follow the vertical flag, matching the write order.
        setLayoutParams(new ViewGroup.LayoutParams(parcel.readInt(),parcel.readInt()));
        setPadding(parcel.readInt(),parcel.readInt(),parcel.readInt(),parcel.readInt());
        // Builds the file source from the next parcel fields; setSource then loads the drawables
        // and places the thumb.
        setSource(new PGSSource(Objects.requireNonNull(((PGSMonitorActivity) context).command),parcel));
        setTag(R.integer.TAGOBJ_ONCLICK,parcel.readString());
        // Min and Max are restored before Value, the same order writeToParcel used.
        for (String key : new String[] {"Min", "Max", "Value"})
            setValue(key, parcel.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(thumb != null) {
            // The translation only centers the thumb across the track; its place along the track
            // comes from the bounds set in onProgressChanged.
            canvas.save();
            if (isVertical()){
                // With viewWidth 100, thumb width 50 and padding 10 on each side, thumbX is 15 and
                // the thumb is shifted 25 from the left edge; a thumb wider than the free space is
                // clamped to start at the padding.
                int thumbX = (viewWidth-thumbWidth-getPaddingLeft()-getPaddingRight())/2;
                if(thumbX < 0) thumbX = 0;
                canvas.translate(getPaddingLeft() + thumbX,getPaddingTop());
            } else {
                int thumbY = (viewHeight-thumbHeight-getPaddingTop()-getPaddingBottom())/2;
                if(thumbY < 0) thumbY = 0;
                canvas.translate(getPaddingLeft(),getPaddingTop()+thumbY);
            }
            thumb.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dw = 0;
        int dh = 0;

        // The view must fit whichever is larger, the thumb or the bar content, plus padding;
        // resolveSize then honours the parent's measure specs.
        int thumbW = Math.max(thumbWidth, contentWidth);
        int thumbH = Math.max(thumbHeight, contentHeight);

        dw = thumbW;
        dh = thumbH;
        dw += getPaddingLeft() + getPaddingRight();
        dh += getPaddingTop() + getPaddingBottom();


        dw = resolveSize(dw, widthMeasureSpec);
        dh = resolveSize(dh, heightMeasureSpec);
        setMeasuredDimension(dw, dh);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Keeps the new size for onDraw and onProgressChanged, then reapplies the current progress
        // so the thumb bounds match the new track length.
        viewWidth = w;
        viewHeight = h;
        setProgress(getProgress(), true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the event go to other views; every other path returns true so the
        // slider keeps receiving the rest of the gesture.
        if (!touchEnabled || !isEnabled()) {return false;}
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                updateValueFromTouch(event);
                if(listener != null) {
                    // Only ACTION_DOWN reports a touch, after the value has already been updated
                    // from the touch point.
                    listener.onSlideTouched(this, getProgress());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                updateValueFromTouch(event);
                if (getParent() != null) {
                    // Stops the parent, such as a scroll container, from taking over the drag once
                    // the finger moves.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                updateValueFromTouch(event);
                // Release is reported first, and snapping happens after the pressed state is
                // cleared, which onProgressChanged checks before notifying onSlideProgress.
                notifyRelease();
                setPressed(false);
                if(snapToEnds) {
                    if(getProgress() < 50) {
                        setProgress(0,true);
                    } else {
                        setProgress(100,true);
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture reports a release but keeps the current value without
                // reading the event position.
                notifyRelease();
                setPressed(false);
                invalidate();
            default:
                break;

        }
        return true;
    }

    /**
     * Maps the touch point to a value between getMin and getMax. The usable length excludes the
     * thumb and padding, and margin (half the thumb length, set in applyThumb) offsets the start
     * so the value follows the thumb center. Horizontal example: width 300, no padding, thumb 50,
     * margin 25: available is 250, x 150 gives (150-25)/250 = 0.5, which is 50 for a range 0 to
     * 100; x below 25 gives 0 and x above 275 gives 1.
     */
    private void updateValueFromTouch(MotionEvent event){
        float fProgress = 0.0f;
        int marginLeft;
        int pos;
        int width;

        if(isVertical()){
            width = getHeight();
            int available = width - thumbHeight - getPaddingTop() - getPaddingBottom();
            // Vertical bars measure from the bottom edge, so the value rises as the finger moves
            // up.
            pos = width - (int)event.getY();
            marginLeft = getPaddingBottom() + margin;
            if(pos < marginLeft) {
                fProgress = 0.0f;
            } else if(pos > width - getPaddingTop() - margin) {
                fProgress = 1.0f;
            } else {
                fProgress = (float)(pos - getPaddingBottom() - margin) / (float)available;
            }
        } else {
            width = getWidth();
            int available = width - thumbWidth - getPaddingLeft() - getPaddingRight();
            pos = (int)event.getX();
            marginLeft = getPaddingLeft() + margin;
            if(pos < marginLeft) {
                fProgress = 0.0f;
            } else if(pos > width - getPaddingRight() - margin) {
                fProgress = 1.0f;
            } else {
                fProgress = (float)(pos - getPaddingLeft() - margin) / (float)available;
            }
        }
        int min = getMin();
        int max = getMax();
        // The fraction is scaled into the range and truncated toward zero; a range of 0 to 10 at
        // 0.57 gives 5.
        setProgress((int)(fProgress * (float)(max - min) + min),true);
    }

    @Override
    final void onProgressChanged(float progress, boolean fromUser)
    {
        // progress is a fraction of the track: horizontally 0 puts the thumb at the left,
        // vertically 0 puts it at the bottom through the 1-progress term. Track 300, no padding,
        // thumb 50 and progress 0.5 give thumbX 125.
        if(thumb != null){
            if (isVertical()){
                int thumbY = (int)((1-progress)*(viewHeight - getPaddingTop() - getPaddingBottom() - thumbHeight));
                thumb.setBounds(0,thumbY,thumbWidth,thumbHeight+thumbY);
            } else {
                int thumbX = (int)((progress)*(viewWidth - getPaddingLeft()- getPaddingRight() - thumbWidth));
                thumb.setBounds(thumbX,0,thumbWidth+thumbX,thumbHeight);
            }
        }

        invalidate();
        // Only changes made by the user, while the bar is pressed, reach the listener.
        if(listener != null && fromUser && isPressed())
            listener.onSlideProgress(this,getProgress());
    }

    private void notifyRelease(){
        if(listener != null) {
            getProgress();
            listener.onSlideReleased(this);
        }
    }

    /**
     * Without a drawable in slot 2 a 50 by 50 grey gradient with rounded corners is used;
     * otherwise slot 2 is used and its intrinsic size is multiplied by the command scale.
     */
    private void applyThumb() {
        if(drawables == null || drawables[2] == null) {
             int[] colors = { 0xFFBBBBBB, 0xFFFFFFFF, 0xFFBBBBBB };
             GradientDrawable bgDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colors);
             bgDrawable.setCornerRadius(4.0f);
             bgDrawable.setStroke(2, 0xFFCCCCCC);
             bgDrawable.setSize(50,50);

             thumb = bgDrawable; thumbWidth = thumbHeight = 50;
        } else{
             // The callback lets the drawable invalidate this view when its state or animation
             // changes.
             thumb = drawables[2]; thumb.setCallback(this);
             float scale = ((PGSMonitorActivity) context).command.getScale();
             thumbWidth = (int) (thumb.getIntrinsicWidth() * scale);
             thumbHeight = (int) (thumb.getIntrinsicHeight() * scale);
        }

        // Half the thumb length along the track, used by updateValueFromTouch to offset touch
        // positions.
        margin = isVertical() ? thumbHeight / 2 : thumbWidth / 2;

        // The thumb size feeds onMeasure, so a new layout pass is requested, and the current
        // progress is reapplied to place the new thumb.
        requestLayout();
        setProgress(getProgress(),true);
    }

    /* parcel */

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Popup is folded into the type code as +100, the form the constructor receives.
        parcel.writeInt(kind + (popup ? 100 : 0));
        parcel.writeString((String)getTag());
        widthSpec.writeToParcel(parcel);
        heightSpec.writeToParcel(parcel);
        parcel.writeFloat(weight);

        parcel.writeInt(isVertical()?1:0);

        // The parcel constructor reads the layout size right after the vertical flag
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Without layout params the sizes from the width and height specs are written instead,
        // keeping the field count the reader expects.
        parcel.writeInt(lp != null ? lp.width : widthSpec.getHorizontal());
        parcel.writeInt(lp != null ? lp.height : heightSpec.getVertical());

        parcel.writeInt(getPaddingLeft());
        parcel.writeInt(getPaddingTop());
        parcel.writeInt(getPaddingRight());
        parcel.writeInt(getPaddingBottom());

        fileSource.writeToParcel(parcel);

        parcel.writeString((String)getTag(R.integer.TAGOBJ_ONCLICK));
        // Written as strings through getValue so the Parcel constructor can replay them through
        // setValue.
        for (String key : new String[] {"Min", "Max", "Value"})
            parcel.writeString(getValue(key));
    }

    public static final Creator CREATOR = new PGSSlideBarCreator();

    @Override
    public final int getTypeCode() {
        return 21;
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
                widthSpec.parseSize(Value);
                // Requires layout params to be set before this property is applied; the same holds
                // for Height.
                getLayoutParams().width = widthSpec.getHorizontal();
                return 1;
            } else if (Name.compareTo("Height") == 0) {
                heightSpec.parseSize(Value);
                getLayoutParams().height = heightSpec.getVertical();
                return 1;
            } else if (Name.compareTo("Weight") == 0) {
                // Weight only applies inside a LinearLayout; elsewhere the value is not stored and
                // 0 is returned.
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
                // Hiding uses INVISIBLE, so the slider keeps its space in the layout.
                setVisibility(Boolean.parseBoolean(Value) ? View.INVISIBLE : View.VISIBLE);
            } else if (Name.compareTo("Disable") == 0) {
                setEnabled(Boolean.parseBoolean(Value) ? false : true);
            } else if (Name.compareTo("Clickable") == 0) {
                setClickable(Boolean.parseBoolean(Value));
            } else if (Name.compareTo("FileActive") == 0) {
                fileSource.setFile(1, Value);
                fileChanged = true;
                return 2;
            } else if (Name.compareTo("FileBase") == 0) {
                fileSource.setFile(0, Value);
                fileChanged = true;
                return 2;
            } else if (Name.compareTo("FilePath") == 0) {
                fileSource.setUri(Value);
                fileChanged = true;
                return 2;
            } else if (Name.compareTo("FileSource") == 0) {
                fileSource.parseType(Value);
                fileChanged = true;
                return 2;
            } else if (Name.compareTo("Max") == 0) {
                setMax(Integer.parseInt(Value));
            } else if (Name.compareTo("Min") == 0) {
                setMin(Integer.parseInt(Value));
            } else if (Name.compareTo("OnTouch") == 0) {
                setTag(R.integer.TAGOBJ_ONTOUCH, Value);
            } else if (Name.compareTo("OnSlide") == 0) {
                setTag(R.integer.TAGOBJ_ONSLIDE, Value);
            } else if (Name.compareTo("OnRelease") == 0) {
                setTag(R.integer.TAGOBJ_ONRELEASE, Value);
            } else if (Name.compareTo("Value") == 0) {
                setProgress(Integer.parseInt(Value));
            } else if (Name.compareTo("Vertical") == 0) {
                vertical = Boolean.parseBoolean(Value);
                return 1;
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
            Value = Value + ",Clickable,OnTouch,OnSlide,OnRelease";
            Value = Value + ",FileBase,FileActive,FileSource,FilePath";
            Value =  Value + ",Min,Max,Vertical";
        } else if (Name.compareTo("Name") == 0) {
            Value= (String) getTag();
        } else if (Name.compareTo("Alias") == 0) {
            Value= (String) getTag(R.integer.TAGOBJ_ALIAS);
        } else if (Name.compareTo("Type") == 0) {
            Value = "SLIDEBAR";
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
            // isShown is also false when an ancestor is hidden, so Hide can read true for a
            // visible slider inside a hidden parent.
            Value = Boolean.toString(!isShown());
        } else if (Name.compareTo("Disable") == 0) {
            Value = Boolean.toString(!isEnabled());
        } else if (Name.compareTo("BGColor") == 0) {
            Value = ViewBuilder.backgroundColorName(this);
        } else if (Name.compareTo("Clickable") == 0) {
            Value = Boolean.toString(isClickable());
        } else if (Name.compareTo("FileActive") == 0) {
            Value = fileSource.getFile(1);
        } else if (Name.compareTo("FileBase") == 0) {
            Value = fileSource.getFile(0);
        } else if (Name.compareTo("FilePath") == 0) {
            Value = fileSource.getUri();
        } else if (Name.compareTo("FileSource") == 0) {
            String[] names = new String[]{"BUILTIN", "STATION", "STORAGE", "URI"};
            // Source types 0 to 3 map to these names in order.
            Value = names[fileSource.getType()];
        } else if (Name.compareTo("Max") == 0) {
            Value = Integer.toString(getMax());
        } else if (Name.compareTo("Min") == 0) {
            Value = Integer.toString(getMin());
        } else if (Name.compareTo("OnTouch") == 0) {
            Value = (String)getTag(R.integer.TAGOBJ_ONTOUCH);
        } else if (Name.compareTo("OnSlide") == 0) {
            Value = (String)getTag(R.integer.TAGOBJ_ONSLIDE);
        } else if (Name.compareTo("OnRelease") == 0) {
            Value = (String)getTag(R.integer.TAGOBJ_ONRELEASE);
        } else if (Name.compareTo("Value") == 0) {
            Value = String.format("%d", getProgress());
        } else if (Name.compareTo("Vertical") == 0) {
            Value = Boolean.toString(isVertical());
        }

        return Value;
    }

    @Override
    public final void addItem(String source, int position, Drawable image) {
        // Slots 0 and 1 are handled by the progress bar and slot 2 becomes the thumb; other
        // positions are ignored.
        if (position == 0 || position == 1)
            super.addItem(source, position, image);
        if (position == 2) {
            drawables[position] = image;
            applyThumb();
        }
    }

    @Override
    public final void removeItem(String source)
    {
        
    }
    
    public final void setListener(PGSSlideBarListener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void setSource(PGSSource file) {
        this.fileSource = file;
        int[] size = new int[2];
        // A fresh three-slot array is filled by loadDrawables before updateDrawables and
        // applyThumb read it, so this order must hold.
        drawables = new Drawable[3];
        ((PGSMonitorActivity) context).command.loadDrawables(context, (String) getTag(), null, this.fileSource, drawables, size);
        updateDrawables();
        applyThumb();
    }

    @Override
    public final void clear() {
        // Resets the layout size to the stored specs and requests a new layout.
        getLayoutParams().width = widthSpec.getHorizontal();
        getLayoutParams().height = heightSpec.getVertical();
        requestLayout();
    }

}

/*
 * A custom Android View that draws a horizontal or vertical progress bar from two images, a base
 * image and an active image, loaded through a PGSSource, and falls back to two gradients when
 * either image is missing. The host drives it by string keys: setValue applies a setting and
 * returns 0, 1 or 2, and getValue reports a setting as text. File keys only record the change and
 * set fileChanged, and the next requestLayout reloads the images through setSource and
 * updateDrawables. Progress is clamped to min..max and turned into a drawable level from 0 to
 * 10000, which the ClipDrawable uses to show that fraction of the active image. The Parcel
 * constructor must read values in exactly the order writeToParcel writes them.
 */
package draretec.pgsmonitor.Objects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Objects;

import draretec.pgsmonitor.ItemSource;
import draretec.pgsmonitor.PGSLayoutHelper;
import draretec.pgsmonitor.PGSMonitorActivity;
import draretec.pgsmonitor.PGSSize;
import draretec.pgsmonitor.PGSSource;
import draretec.pgsmonitor.R;
import draretec.pgsmonitor.ViewBuilder;

// 드로아블을 가져다 놓고 객체가 리사이즈 되더라도 UI 객체가 적당한 크기로 행동해야 한다.
public class PGSProgressBar extends View implements Parcelable, ItemSource {
    /**
     * Parcelable requires a public static CREATOR field, which rebuilds instances from a Parcel
     * written by writeToParcel.
     */
    public static final Parcelable.Creator CREATOR = new PGSProgressBarCreator();

    protected Context context;
    protected int kind;
    protected PGSSize widthSpec;
    protected PGSSize heightSpec;
    protected float weight;
    protected int margin;
    /**
     * Content size is the larger scaled size of the two images, or 20x20 when the gradients are in
     * use; onMeasure and onDraw size the bar from it.
     */
    protected int contentWidth;
    protected int contentHeight;
    /**
     * View size recorded by onSizeChanged, so onDraw can centre the bar without asking for the
     * size again.
     */
    protected int viewWidth;
    protected int viewHeight;
    protected boolean vertical;
    /**
     * Two slots, 0 for the base image and 1 for the active image; they stay null until setSource
     * creates the array.
     */
    protected Drawable[] drawables;
    protected PGSSource fileSource;

    private Drawable progressDrawable;
    private Drawable backgroundDrawable;
    private int min;
    private int max;
    private int progress;
    protected boolean popup = false;
    /**
     * Set by the File* keys and cleared by requestLayout just before it reloads the images.
     */
    protected boolean fileChanged = false;

    public PGSProgressBar(Context context, int kind, String tag, PGSSize widthSize, PGSSize heightSize, float weight) {
        super(context);
        // Kinds of 100 or more carry the popup flag in the hundreds, so 103 becomes kind 3 with
        // popup set. The reduced kind is what the layout params are built from.
        if (kind >= 100) {
            kind -= 100;
            popup = true;
        }
        this.context = context;
        this.kind = kind;
        this.vertical = false;
        this.widthSpec = widthSize;
        this.heightSpec = heightSize;
        this.weight = weight;
        this.contentWidth = 20;
        this.contentHeight = 20;
        // The context must be a PGSMonitorActivity or the cast throws ClassCastException, and
        // requireNonNull throws if its command is null.
        this.fileSource = new PGSSource(Objects.requireNonNull(((PGSMonitorActivity)context).command));
        this.margin = 0;

        this.progress = -1;
        // A null tag gets a generated name from the command, so every instance ends up with a name
        // for the Name key.
        setTag(null != tag ? tag : ((PGSMonitorActivity)context).command.nextName());
        ViewGroup.LayoutParams params = PGSLayoutHelper.createLayoutParams(kind, widthSize, heightSize, weight);
        // createLayoutParams may return null, in which case the view keeps whatever layout params
        // it already has.
        if (null != params) {
            setLayoutParams(params);
        }
        // 기본 0 - 100.
        min = 0;
        max = 100;
        progress = 0;
    }

    /**
     * Java evaluates arguments from left to right, so the reads here follow the write order: kind
     * with its popup offset, tag, two ints for each size spec, then weight.
     */
    public PGSProgressBar(Context context, Parcel parcel) {
        this(context, parcel.readInt(), parcel.readString(), new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)context).command), parcel.readInt(), parcel.readInt()),
                new PGSSize(Objects.requireNonNull(((PGSMonitorActivity)context).command), parcel.readInt(), parcel.readInt()), parcel.readFloat());
        // These reads take the values that writeToParcel writes after weight, in the same order.
        this.vertical = (parcel.readInt()!=0);
        setPadding(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt());
        this.min = parcel.readInt();
        this.max = parcel.readInt();
        this.progress = parcel.readInt();
        // setSource is called last so that its setProgress call re-applies the restored progress
        // to the newly built drawables.
        setSource(new PGSSource(Objects.requireNonNull(((PGSMonitorActivity)context).command), parcel));
    }

    @Override
    public int getTypeCode() { return 20; }
    @Override
    public int setValue(String key, String value) {
        try {
            if (key.compareTo("Name") == 0) {
                this.setTag(value);
                return 0;
            }
            if (key.compareTo("Alias") == 0) {
                this.setTag(R.integer.TAGOBJ_ALIAS, value);
                return 0;
            }
            if (key.compareTo("Type") == 0) {
                return 0;
            }
            if (key.compareTo("Width") == 0) {
                this.widthSpec.parseSize(value);
                // Only the layout params object is changed here; nothing in this method calls
                // requestLayout.
                this.getLayoutParams().width = this.widthSpec.getHorizontal();
                return 1;
            }
            if (key.compareTo("Height") == 0) {
                this.heightSpec.parseSize(value);
                this.getLayoutParams().height = this.heightSpec.getVertical();
                return 1;
            }
            if (key.compareTo("Weight") == 0) {
                // Weight is stored only when the parent gives LinearLayout params; otherwise the
                // value is dropped and 0 is returned.
                if (this.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    this.weight = Float.parseFloat(value);
                    ((LinearLayout.LayoutParams) this.getLayoutParams()).weight = this.weight;
                    return 1;
                }
                return 0;
            }
            if (key.compareTo("Padding") == 0) {
                ((PGSMonitorActivity) context).command.applyPadding(this, value);
                return 0;
            }
            if (key.compareTo("Margin") == 0) {
                ((PGSMonitorActivity) context).command.applyMargins(this, value);
                return 0;
            }
            if (key.compareTo("BGColor") == 0) {
                ((PGSMonitorActivity) context).command.applyBackgroundColor(this, value);
                return 1;
            }
            if (key.compareTo("Hide") == 0) {
                // Hidden bars use INVISIBLE, so they keep their space in the layout.
                this.setVisibility(Boolean.parseBoolean(value) ? View.INVISIBLE : View.VISIBLE);
                return 0;
            }
            if (key.compareTo("Disable") == 0) {
                this.setEnabled(!Boolean.parseBoolean(value));
                return 0;
            }
            if (key.compareTo("Clickable") == 0) {
                this.setClickable(Boolean.parseBoolean(value));
                return 0;
            }
            if (key.compareTo("FileActive") == 0) {
                // Slot 1 is the active image and slot 0 the base image, the same indexes addItem
                // fills.
                this.fileSource.setFile(1, value);
                this.fileChanged = true;
                return 2;
            }
            if (key.compareTo("FileBase") == 0) {
                this.fileSource.setFile(0, value);
                this.fileChanged = true;
                return 2;
            }
            if (key.compareTo("FilePath") == 0) {
                this.fileSource.setUri(value);
                this.fileChanged = true;
                return 2;
            }
            if (key.compareTo("FileSource") == 0) {
                this.fileSource.parseType(value);
                this.fileChanged = true;
                return 2;
            }
            if (key.compareTo("Max") == 0) {
                // setMax and setMin keep max above min, so an out-of-order value is moved rather
                // than rejected.
                this.setMax(Integer.parseInt(value));
                return 0;
            }
            if (key.compareTo("Min") == 0) {
                this.setMin(Integer.parseInt(value));
                return 0;
            }
            if (key.compareTo("OnClick") == 0) {
                this.setTag(R.integer.TAGOBJ_ONCLICK, value);
                return 0;
            }
            if (key.compareTo("Value") == 0) {
                // setProgress clamps the value, so 150 with a range of 0..100 is stored as 100.
                this.setProgress(Integer.parseInt(value));
                return 0;
            }
            if (key.compareTo("Vertical") == 0) {
                // Only the flag changes here; the clip direction and tiling follow the next time
                // updateDrawables runs.
                this.vertical = Boolean.parseBoolean(value);
                return 1;
            }
        } catch (NumberFormatException ex) {
            return 0;
        }
        return 0;
    }

    @Override
    public String getValue(String key) {
        // Unknown keys leave value as null, so callers get null back.
        String value = null;
        if (key.compareTo("Popup") == 0)
            value = popup ? "true" : "false";
        else if (key.compareTo("KeyList") == 0) {
            value = "NotifyList,Name,Alias,Type,Value,Width,Height,Weight,Padding,Margin,Hide,Disable,BGColor";
            value += ",Clickable,OnClick";
            value += ",FileBase,FileActive,FileSource,FilePath";
            value += ",Min,Max,Vertical";
        }
        else if (key.compareTo("Name") == 0)
            value = (String) getTag();
        else if (key.compareTo("Alias") == 0)
            value = (String) getTag(R.integer.TAGOBJ_ALIAS);
        else if (key.compareTo("Type") == 0)
            value = "PROGRESS";
        else if (key.compareTo("Width") == 0)
            value = Integer.toString(this.getLayoutParams().width);
        else if (key.compareTo("Height") == 0)
            value = Integer.toString(this.getLayoutParams().height);
        else if (key.compareTo("Weight") == 0)
            value = Float.toString(this.weight);
        else if (key.compareTo("Padding") == 0)
            value = String.format("%d,%d,%d,%d", getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        else if (key.compareTo("Margin") == 0) {
            // Margins are read from the view's own layout params.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
            value = String.format("%d,%d,%d,%d", params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
        }
        else if (key.compareTo("Hide") == 0)
            value = Boolean.toString(!isShown());
        else if (key.compareTo("Disable") == 0)
            value = Boolean.toString(!isEnabled());
        else if (key.compareTo("BGColor") == 0)
            value = ViewBuilder.backgroundColorName(this);
        else if (key.compareTo("Clickable") == 0)
            value = Boolean.toString(isClickable());
        else if (key.compareTo("FileActive") == 0)
            value = fileSource.getFile(1);
        else if (key.compareTo("FileBase") == 0)
            value = fileSource.getFile(0);
        else if (key.compareTo("FilePath") == 0)
            value = fileSource.getUri();
        else if (key.compareTo("FileSource") == 0)
            value = (new String[] {"BUILTIN", "STATION", "STORAGE", "URI"})[fileSource.getType()];
        else if (key.compareTo("Max") == 0)
            value = Integer.toString(this.getMax());
        else if (key.compareTo("Min") == 0)
            value = Integer.toString(this.getMin());
        else if (key.compareTo("OnClick") == 0)
            value = (String) getTag(R.integer.TAGOBJ_ONCLICK);
        else if (key.compareTo("Value") == 0)
            value = String.format("%d", this.getProgress());
        else if (key.compareTo("Vertical") == 0)
            value = Boolean.toString(this.vertical);
        return value;
    }

    /**
     * Called after each level update with the fraction from 0 to 1. It does nothing here; being
     * package-private, it can be overridden by a subclass in the same package.
     */
    void onProgressChanged(float scale, boolean animate) {
    }

    /**
     * Maps the value onto the drawable level range. For example, min 0, max 100 and value 25 give
     * scale 0.25 and level 2500, and the ClipDrawable then shows a quarter of the active image.
     */
    private synchronized void updateLevel(int value , boolean animate) {
        int min = getMin();
        int max = getMax();
        float scale  = 0.0F;
        // The max - min > 0 check avoids dividing by zero and leaves scale at 0 if the range is
        // empty.
        if(max - min > 0) {
            scale = (float)(value - min) / (float)(max - min);
        }

        if(this.progressDrawable != null) {
            this.progressDrawable.setLevel((int)(scale * 10000.0F));
        }

        this.onProgressChanged(scale, animate);
    }

    public final synchronized void setProgress(int progress) {
        this.setProgress(progress, false);
    }
    /**
     * Values are clamped into min..max first. An unchanged value skips the update unless animate
     * is true, which setSource and addItem use to push the level onto freshly built drawables.
     */
    final synchronized void setProgress(int progress, boolean animate) {
        if (progress < this.min) {
            progress = this.min;
        }
        if (progress > this.max) {
            progress = this.max;
        }
        if (progress != this.progress || animate) {
            this.progress = progress;
            this.updateLevel(this.progress, animate);
        }
    }
    @Override
    public void addItem(String key, int index, Drawable drawable) {
        // Nothing is stored until setSource has created the array. The index must be 0 for the
        // base image or 1 for the active image, matching the FileBase and FileActive slots, and
        // the drawables are rebuilt only once both are present.
        if ((null != drawable) && (null != drawables)) {
            // Slot 0 is the base image and slot 1 the active image.
            drawables[index] = drawable;
            if ((null != drawables) && (null != drawables[0]) && (null != drawables[1])) {
                // Rebuilding changes the content size, so a new layout pass is requested and the
                // current level is forced onto the new progress drawable.
                updateDrawables();
                requestLayout();

                setProgress(getProgress(), true);
            }
        }
    }
    @Override
    public void removeItem(String key) {
    }
    @Override
    public void setSource(PGSSource fileSource) {
        // A new two-slot array replaces the old one, so images from an earlier source are dropped
        // before loadDrawables fills the slots; any slot left empty makes updateDrawables use the
        // gradients until addItem supplies it.
        this.fileSource = fileSource;
        int[] size = new int[2];
        drawables = new Drawable[2];
        ((PGSMonitorActivity)context).command.loadDrawables(context, (String)getTag(), null, this.fileSource, drawables, size);
        updateDrawables();
        setProgress(getProgress(), true);
    }

    @Override
    public void clear() {
        // Restores the width and height given by the size specs, undoing any direct changes made
        // through the Width and Height keys.
        this.getLayoutParams().width = widthSpec.getHorizontal();
        this.getLayoutParams().height = heightSpec.getVertical();
        requestLayout();
    }
    /**
     * A min at or above max becomes max - 1; with max 100, a min of 150 becomes 99. Progress is
     * then raised to the new min if it falls below it. postInvalidate schedules a redraw and may
     * be called from a thread other than the UI thread.
     */
    public final synchronized void setMin(int min) {
        if (min >= max) {
            min = max - 1;
        }
        if (this.min != min) {
            this.min = min;
            this.postInvalidate();
            if (progress < this.min) {
                progress = this.min;
            }
            updateLevel(progress, false);
        }
    }
    public final void updateDrawables() {
        Drawable background;
        Drawable progress;
        if ((null != drawables) && (null != drawables[0]) && (null != drawables[1])) {
            // 먼저 객체의 크기를 구하려면 이미지에서 가져오긴 가져와야 하고.
            float scale = ((PGSMonitorActivity)context).command.getScale();
            // Each image is scaled by the command's scale and the larger one wins. For example,
            // 40x10 and 36x12 at scale 1.5 give a content size of 60x18.
            contentWidth = Math.max(
                    (int)(drawables[0].getIntrinsicWidth() * scale),
                    (int)(drawables[1].getIntrinsicWidth() * scale)
            );
            contentHeight = Math.max(
                    (int)(drawables[0].getIntrinsicHeight() * scale),
                    (int)(drawables[1].getIntrinsicHeight() * scale)
            );
            // The casts require both images to be BitmapDrawable. Tiling along the bar's axis
            // repeats each image to fill a bar longer than the image. Bottom gravity makes a
            // vertical bar fill upward, and left gravity makes a horizontal bar fill from the
            // left.
            if (this.vertical) {
                ((BitmapDrawable)drawables[1]).setTileModeY(Shader.TileMode.REPEAT);
                progress = new ClipDrawable(drawables[1], Gravity.BOTTOM, ClipDrawable.VERTICAL);
                ((BitmapDrawable)drawables[0]).setTileModeY(Shader.TileMode.REPEAT);
                background = drawables[0];
            } else {
                ((BitmapDrawable)drawables[1]).setTileModeX(Shader.TileMode.REPEAT);
                progress = new ClipDrawable(drawables[1], Gravity.LEFT, ClipDrawable.HORIZONTAL);
                ((BitmapDrawable)drawables[0]).setTileModeX(Shader.TileMode.REPEAT);
                background = drawables[0];
            }
        } else {
            // 이미지가 없을 때 사용하는 기본 그라디언트.
            int[] colors = new int[]{0xFF0000FF, 0xFFAAAAFF, 0xFF0000FF};
            // The fallback bar uses gradients for both layers and a fixed 20x20 content size.
            GradientDrawable back = new GradientDrawable(vertical ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.TOP_BOTTOM, colors);
            back.setCornerRadius(3.0f);

            progress = new ClipDrawable(back, vertical ? Gravity.BOTTOM : Gravity.LEFT, vertical ? ClipDrawable.VERTICAL : ClipDrawable.HORIZONTAL);

            colors = new int[]{0xFFBBBBBB, 0xFFFFFFFF, 0xFFBBBBBB};
            back = new GradientDrawable(vertical ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.TOP_BOTTOM, colors);
            back.setCornerRadius(3.0f);
            background = back;
            contentWidth = 20;
            contentHeight = 20;
        }
        // onDraw reads these two fields, so new drawables show on the next draw.
        this.progressDrawable = progress;
        this.backgroundDrawable = background;
    }
    public final synchronized void setMax(int max) {
        // A max at or below min becomes min + 1; with min 10, a max of 5 becomes 11. Progress is
        // lowered to the new max if it is above it.
        if (max <= min) {
            max = min + 1;
        }
        if (this.max != max) {
            this.max = max;
            this.postInvalidate();
            if (progress > this.max) {
                progress = this.max;
            }
            updateLevel(progress, false);
        }
    }
    final boolean isVertical() {
        return this.vertical;
    }
    @Override
    public int describeContents() {return 0;}
    /**
     * The accessors are synchronized like the setters, so a reader on another thread sees a
     * consistent min, max and progress.
     */
    public final synchronized int getProgress() {
        return progress;
    }
    public final synchronized int getMax() {
        return max;
    }
    public final synchronized int getMin() {
        return min;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int dx;
        int dy;
        if (vertical) {
            int height = viewHeight - margin - margin - getPaddingTop() - getPaddingBottom();
            if (height < contentHeight)
                height = contentHeight;
            dy = (viewHeight - height) / 2;
            dx = viewWidth - contentWidth - getPaddingLeft() - getPaddingRight();
            if (dx < 0)
                dx = 0;
            dx /= 2;
            dx = getPaddingLeft() + dx;
            // Bounds start at 0,0 because the canvas translation supplies the offset.
            progressDrawable.setBounds(0, 0, contentWidth, height);
            backgroundDrawable.setBounds(0, 0, contentWidth, height);
        } else {
            int width = viewWidth - margin - margin - getPaddingLeft() - getPaddingRight();
            if (width < contentWidth)
                width = contentWidth;
            dx = (viewWidth - width) / 2;
            dy = viewHeight - contentHeight - getPaddingTop()  - getPaddingBottom();
            if (dy < 0)
                dy = 0;
            dy /= 2;
            dy = getPaddingTop() +dy ;
            progressDrawable.setBounds(0, 0, width, contentHeight);
            backgroundDrawable.setBounds(0, 0, width, contentHeight);
        }
        // save and restore keep the translation from carrying over to anything drawn after this
        // view.
        canvas.save();
        canvas.translate(dx, dy);
        // The background is drawn first so the clipped active image overlays it.
        backgroundDrawable.draw(canvas);
        progressDrawable.draw(canvas);
        canvas.restore();
    }
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = contentWidth;
        int height = contentHeight;

        int needWidth = width + getPaddingLeft() + getPaddingRight();
        int needHeight = resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(resolveSize(needWidth, widthMeasureSpec), needHeight);
    }
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Stores the final size for onDraw.
        viewWidth = width;
        viewHeight = height;
    }
    // 파일 설정이 바뀌었으면 드로아블을 다시 읽는다.
    @Override
    public void requestLayout() {
        // The flag is cleared before setSource runs, so the reload happens once for each batch of
        // File* changes even when several keys were set.
        if (fileChanged) {
            fileChanged = false;
            setSource(fileSource);
        }
        super.requestLayout();
    }
    @Override
    public void setVisibility(int visibility) {
        // super.setVisibility is only called when the value actually changes.
        if (getVisibility() != visibility)
            super.setVisibility(visibility);
    }
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A popup bar writes its kind plus 100, so kind 3 is written as 103 and the constructor
        // recovers both kind and the popup flag from that one int.
        parcel.writeInt(kind + (popup ? 100 : 0));
        parcel.writeString((String) getTag());
        widthSpec.writeToParcel(parcel);
        heightSpec.writeToParcel(parcel);
        parcel.writeFloat(weight);
        parcel.writeInt(vertical ? 1: 0);
        parcel.writeInt(getPaddingLeft());
        parcel.writeInt(getPaddingTop());
        parcel.writeInt(getPaddingRight());
        parcel.writeInt(getPaddingBottom());
        parcel.writeInt(min);
        parcel.writeInt(max);
        parcel.writeInt(progress);
        // The file source comes last, matching the Parcel constructor, which hands the rest of the
        // parcel to the PGSSource constructor.
        fileSource.writeToParcel(parcel);
    }
}

/*
 * Implements a toggle button whose settings are read and written by string keys through setValue
 * and getValue, and which can show one of two images (off at index 0, on at index 1) in place of
 * the stock look. setSource creates the two-slot drawable array and addItem fills its slots. Once
 * both slots hold a drawable, onMeasure sizes the view to the larger scaled image plus padding,
 * and draw paints the current image with the state text centred over it. Image keys only mark the
 * source as changed, so the images are reloaded on the next requestLayout. writeToParcel and the
 * Parcel constructor must keep the same field order.
 */
package draretec.pgsmonitor.Objects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import draretec.pgsmonitor.ItemSource;
import draretec.pgsmonitor.PGSCommand;
import draretec.pgsmonitor.PGSLayoutHelper;
import draretec.pgsmonitor.PGSMonitorActivity;
import draretec.pgsmonitor.PGSSize;
import draretec.pgsmonitor.PGSSource;
import draretec.pgsmonitor.R;
import draretec.pgsmonitor.ViewBuilder;

public class PGSToggleButton extends ToggleButton implements Parcelable, ItemSource {
  /**
   * True when the layout type given was 100 or more; getValue("Popup") reports it, and
   * writeToParcel adds the 100 back.
   */
  private boolean popupMode= false;
  // set when the image source changed; the drawables are reloaded on the next requestLayout()
  private boolean fileChanged= false;
  /**
   * Layout type with the popup offset removed, as passed to PGSLayoutHelper.createLayoutParams.
   */
  private int layoutType;
  private Context context;
  /**
   * Larger scaled width and height of the two state images in pixels; zero until both images
   * exist, and used by onMeasure as the content size.
   */
  private int maxDrawableWidth, maxDrawableHeight;
  /**
   * Slot 0 is the off image and slot 1 the on image; the array is null until setSource runs.
   */
  private Drawable[] stateDrawables;
  private PGSSize widthSpec, heightSpec, textSize;
  private float weight;
  private PGSSource imageFile;
  /**
   * Index 0 holds the off text and index 1 the on text.
   */
  private String[] textLabels;

  /**
   * Builds the view for a layout type and size specs; a null tag gets a generated name from the
   * activity's command object. Layout parameters are set only when PGSLayoutHelper returns some.
   */
  public PGSToggleButton(final Context context, int layoutType, final String tag, final PGSSize widthSpec, final PGSSize heightSpec, final float weight) {
    super(context);
    
    // Layout types of 100 and above mark popup mode and are shifted down by 100, so 105 becomes 5.
    if (layoutType >= 100) {
      layoutType -= 100;
      popupMode= true;
    }
    
    this.context= context;
    this.layoutType= layoutType;
    this.maxDrawableWidth= 0;
    this.maxDrawableHeight= 0;
    this.widthSpec= widthSpec;
    this.heightSpec= heightSpec;
    this.weight= weight;
    // The context must be a PGSMonitorActivity, because these casts throw ClassCastException
    // otherwise.
    this.textSize= new PGSSize(((PGSMonitorActivity)context).command);
    this.imageFile= new PGSSource(((PGSMonitorActivity)context).command);

    String name;
    if (tag != null) {
      name= tag;
    } else {
      name= ((PGSMonitorActivity)context).command.nextName();
    }
    // The name is stored as the plain view tag, which getValue("Name") and setSource read back.
    setTag(name);
    
    ViewGroup.LayoutParams layoutParams= PGSLayoutHelper.createLayoutParams(layoutType, widthSpec, heightSpec, weight);
    if (layoutParams != null) {
      setLayoutParams(layoutParams);
    }
  }

  /**
   * Rebuilds a button from data written by writeToParcel, reading through the delegated
   * constructor first.
   */
  public PGSToggleButton(final Context context, final Parcel parcel) {
    // Java evaluates arguments left to right, so this reads layout type, tag, two ints per size and
    // weight in exactly the order writeToParcel writes them.
    this(
        context,
        parcel.readInt(),
        parcel.readString(),
        new PGSSize(
            ((PGSMonitorActivity)context).command,
            parcel.readInt(),
            parcel.readInt()
        ),
        new PGSSize(
            ((PGSMonitorActivity)context).command,
            parcel.readInt(),
            parcel.readInt()
        ),
        parcel.readFloat()
    );

    // From here the fields are read in writeToParcel's order: texts, text size, gravity, padding,
    // colour, image size, image source, labels, click action and state.
    setTextOn(parcel.readString());
    setTextOff(parcel.readString());
    
    textSize= new PGSSize(((PGSMonitorActivity)context).command, parcel.readInt(), parcel.readInt());
    setGravity(parcel.readInt());
    this.setPadding(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt());
    setTextColor(parcel.readInt());
    maxDrawableWidth= parcel.readInt();
    maxDrawableHeight= parcel.readInt();
    // The source is read now but applied through setSource only after the labels and checked state
    // are set.
    PGSSource imageSource= new PGSSource(((PGSMonitorActivity)context).command, parcel);
    String labels[]= new String [2];
    labels[0]= parcel.readString();
    labels[1]= parcel.readString();

    setTag(R.integer.TAGOBJ_ONCLICK, parcel.readString());
    // The state travels as the string ON or OFF, and any other string leaves the button unchecked.
    setChecked(parcel.readString().compareTo("ON") == 0);
    // Runs after the setTextOn and setTextOff calls above, so the label array values are the texts
    // that take effect.
    setTextLabels(labels);
    setSource(imageSource);
    // A text size of zero or less keeps the platform default instead of being applied.
    if (textSize.toPixels() > 0) applyTextSize(textSize);
  }

  /**
   * Keeps the applied size so that getValue("TSize") reports the same object, and applies it in
   * raw pixels.
   */
  private void applyTextSize(PGSSize size) {
    textSize= size;
    super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toPixels());
  }

  /**
   * Takes the larger scaled intrinsic size of the two images: widths 40 and 48 at scale 1.5 give
   * max(60, 72) = 72. Nothing changes until both slots are filled.
   */
  private void updateDrawableSize() {
    if (
        stateDrawables != null &&
        stateDrawables[0] != null &&
        stateDrawables[1] != null
    ) {
      float scale= ((PGSMonitorActivity)context).command.getScale();
      maxDrawableWidth= Math.max(
          (int)(stateDrawables[0].getIntrinsicWidth() * scale),
          (int)(stateDrawables[1].getIntrinsicWidth() * scale)
      );
      maxDrawableHeight= Math.max(
          (int)(stateDrawables[0].getIntrinsicHeight() * scale),
          (int)(stateDrawables[1].getIntrinsicHeight() * scale)
      );

      this.setPadding(
          this.getPaddingLeft(),
          this.getPaddingTop(),
          this.getPaddingRight(),
          this.getPaddingBottom()
      );
    }
  }

  /**
   * Used by the platform to rebuild instances from a Parcel.
   */
  final public static Parcelable.Creator CREATOR= new PGSToggleButtonCreator();
  
  @Override
  final public int getTypeCode() {
    // The same constant type code is returned for every toggle button.
    return 14;
  }

  /**
   * Applies one setting and returns 1 for Width, Height, BGColor, and Weight inside a
   * LinearLayout, or 2 for the four image-source keys. It returns 0 for everything else, including
   * unknown keys, unmatched Attr values and a NumberFormatException.
   */
  @Override
  final public int setValue(final String key, final String value) {
    int returnVal= 0;
    try {
      if (key.compareTo("Name") == 0) {
        setTag(value);
        returnVal= 0;
      } else
      if (key.compareTo("Alias") == 0) {
        setTag(R.integer.TAGOBJ_ALIAS, value);
        returnVal= 0;
      } else
      if (key.compareTo("Type") == 0) {
        // Type cannot be changed here; the key is accepted and ignored.
        returnVal= 0;
      } else
      if (key.compareTo("Width") == 0) {
        widthSpec.parseSize(value);
        // The parsed spec is kept so that clear() can restore this width later.
        getLayoutParams().width= (widthSpec.getHorizontal());
        returnVal= 1;
      } else
      if (key.compareTo("Height") == 0) {
        heightSpec.parseSize(value);
        getLayoutParams().height= (heightSpec.getVertical());
        returnVal= 1;
      } else
      if (key.compareTo("Weight") == 0) {
        // Weight only applies inside a LinearLayout; anywhere else the value is dropped and 0 is
        // returned.
        if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
          weight= Float.parseFloat(value);
          ((LinearLayout.LayoutParams)getLayoutParams()).weight= (weight);
          returnVal= 1;
        }
      } else
      if (key.compareTo("Padding") == 0) {
        ((PGSMonitorActivity)context).command.applyPadding(this, value);
        returnVal= 0;
      } else
      if (key.compareTo("Margin") == 0) {
        ((PGSMonitorActivity)context).command.applyMargins(this, value);
        returnVal= 0;
      } else
      if (key.compareTo("BGColor") == 0) {
        PGSCommand.applyBackgroundColor(this, value);
        returnVal= 1;
      } else
      if (key.compareTo("Hide") == 0) {
        // Hide=true makes the view INVISIBLE, so it still takes up its space in the layout.
        setVisibility(Boolean.parseBoolean(value) ? View.INVISIBLE : View.VISIBLE);
        returnVal= 0;
      } else
      if (key.compareTo("Disable") == 0) {
        setEnabled(Boolean.parseBoolean(value) ? false : true);
        returnVal= 0;
      } else
      if (
          key.compareTo("Attr") == 0 ||
          key.compareTo("Value") == 0
      ) {
        // Attr and Value accept only ON, OFF or TOGGLE; any other value is ignored.
        if (value.compareTo("ON") == 0) {
          setChecked(true);
          returnVal= 0;
        } else
        if (value.compareTo("OFF") == 0) {
          setChecked(false);
          returnVal= 0;
        } else
        if (value.compareTo("TOGGLE") == 0) {
          setChecked(!isChecked());
          returnVal= 0;
        }
      } else
      if (key.compareTo("Clickable") == 0) {
      	setClickable(Boolean.parseBoolean(value));
        returnVal= 0;
      } else
      if (key.compareTo("FileOff") == 0) {
        // Image keys only change the source and set fileChanged; setSource reloads the drawables
        // when requestLayout next runs.
        imageFile.setFile(0, value);
        fileChanged= true;
        returnVal= 2;
      } else
      if (key.compareTo("FileOn") == 0) {
        imageFile.setFile(1, value);
        fileChanged= true;
        returnVal= 2;
      } else
      if (key.compareTo("FilePath") == 0) {
        imageFile.setUri(value);
        fileChanged= true;
        returnVal= 2;
      } else
      if (key.compareTo("FileSource") == 0) {
        imageFile.parseType(value);
        fileChanged= true;
        returnVal= 2;
      } else
      if (key.compareTo("OnClick") == 0) {
        setTag(R.integer.TAGOBJ_ONCLICK, value);
        returnVal= 0;
      } else
      if (key.compareTo("TAlign") == 0) {
        PGSCommand.applyGravity(this, value);
        returnVal= 0;
      } else
      if (key.compareTo("TColor") == 0) {
        PGSCommand.applyTextColor(this, value);
        returnVal= 0;
      } else
      if (key.compareTo("TextOff") == 0) {
        // Updates both the label array read by getValue and the platform's off text.
        textLabels[0]= value;
        setTextOff(textLabels[0]);
        returnVal= 0;
      } else
      if (key.compareTo("TextOn") == 0) {
        textLabels[1]= value;
        setTextOn(textLabels[1]);
        returnVal= 0;
      } else
      if (key.compareTo("TSize") == 0) {
        // A new size is parsed and then replaces the stored text size through applyTextSize.
        PGSSize size= new PGSSize(((PGSMonitorActivity)context).command);
        size.parseSize(value);
        applyTextSize(size);
        returnVal= 0;
      }
    } catch(NumberFormatException nfe) {
      returnVal= 0;
    }

    return returnVal;
  }

  @Override
  final public String getValue(final String key) {
    String value= null;

    if (key.compareTo("Popup") == 0) {
      if (popupMode) {
        value= "true";
      } else {
        value= "false";
      }
    } else
    if (key.compareTo("KeyList") == 0) {
      value= "NotifyList,Name,Alias,Type,Attr,Value,Width,Height,Weight,Padding,Margin,Hide,Disable,BGColor";
      value= value + ",Clickable,OnClick";
      value= value + ",FileOff,FileOn,FileSource,FilePath";
      value= value + ",TextOff,TextOn,TAlign,TColor,TSize";
    } else
    if (key.compareTo("Name") == 0) {
      value= (String)getTag();
    } else
    if (key.compareTo("Alias") == 0) {
      value= (String)getTag(R.integer.TAGOBJ_ALIAS);
    } else
    if (key.compareTo("Type") == 0) {
      value= "TOGGLE";
    } else
    if (key.compareTo("Width") == 0) {
      // Width and Height report the live layout values, not the original specs.
      value= Integer.toString(getLayoutParams().width);
    } else
    if (key.compareTo("Height") == 0) {
      value= Integer.toString(getLayoutParams().height);
    } else
    if (key.compareTo("Weight") == 0) {
      value= Float.toString(weight);
    } else
    if (key.compareTo("Padding") == 0) {
      value= String.format(
          "%d,%d,%d,%d",
          getPaddingLeft(),
          getPaddingTop(),
          getPaddingRight(),
          getPaddingBottom()
      );
    } else
    if (key.compareTo("Margin") == 0) {
      // The layout parameters must support margins, because this cast throws ClassCastException
      // otherwise.
      ViewGroup.MarginLayoutParams lp=
          (ViewGroup.MarginLayoutParams)getLayoutParams()
      ;
      value= String.format(
          "%d,%d,%d,%d",
          lp.leftMargin,
          lp.topMargin,
          lp.rightMargin,
          lp.bottomMargin
      );
    } else
    if (key.compareTo("Hide") == 0) {
      // Derived from isShown, so it also reads true when an ancestor is hidden.
      value= Boolean.toString(!isShown());
    } else
    if (key.compareTo("Disable") == 0) {
      value= Boolean.toString(!isEnabled() ? true : false);
    } else
    if (key.compareTo("BGColor") == 0) {
      value= ViewBuilder.backgroundColorName(this);
    } else
    if (
        key.compareTo("Attr") == 0 ||
        key.compareTo("Value") == 0
    ) {
      if (isChecked()) {
        value= "ON";
      } else {
        value= "OFF";
      }
    } else
    if (key.compareTo("Clickable") == 0) {
      value= Boolean.toString(isClickable());
    } else
    if (key.compareTo("FileOff") == 0) {
      value= imageFile.getFile(0);
    } else
    if (key.compareTo("FileOn") == 0) {
      value= imageFile.getFile(1);
    } else
    if (key.compareTo("FilePath") == 0) {
      value= imageFile.getUri();
    } else
    if (key.compareTo("FileSource") == 0) {
      // The source type indexes this table, so it must be from 0 to 3.
      String[] sources= {
          "BUILTIN",
          "STATION",
          "STORAGE",
          "URI"
      };
      value= sources[imageFile.getType()];
    } else
    if (key.compareTo("OnClick") == 0) {
      value= (String)getTag(R.integer.TAGOBJ_ONCLICK);
    } else
    if (key.compareTo("TAlign") == 0) {
      value= PGSCommand.textAlignToString(getGravity());
    } else
    if (key.compareTo("TColor") == 0) {
      value= ViewBuilder.colorToName(getCurrentTextColor());
    } else
    if (key.compareTo("TextOff") == 0) {
      value= textLabels[0];
    } else
    if (key.compareTo("TextOn") == 0) {
      value= textLabels[1];
    } else
    if (key.compareTo("TSize") == 0) {
      value= textSize.toString();
    }

    return value;
  }

  // ItemSource interface
  @Override
  final public void addItem(String name, int index, Drawable icon) {
    // Icons are ignored until setSource has created the array. The index must be 0 (off) or 1
    // (on).
    if (icon != null && stateDrawables != null) {
      // Replacing a slot recomputes the content size at once, so the measured size follows the
      // newest pair of images.
      stateDrawables[index]= icon;
      updateDrawableSize();
    }
  }

  @Override
  final public void removeItem(String name) {}

  @Override
  final public void setSource(final PGSSource source) {
    imageFile= source;
    int sizes[]= new int [2];

    stateDrawables= new Drawable [2];
    ((PGSMonitorActivity)context).command.loadDrawables(
        context,
        (String)getTag(),
        null,
        imageFile,
        stateDrawables,
        sizes
    );
    setChecked(isChecked());

    updateDrawableSize();
  }

  /**
   * Keeps the caller's array itself, so the TextOff and TextOn keys later write into that same
   * array.
   */
  final public void setTextLabels(String[] labels) {
    textLabels= labels;
    setTextOn(textLabels[1]);
    setTextOff(textLabels[0]);
  }

  @Override
  final public void clear() {
    // Restores width and height from the stored specs and requests layout, which also reloads the
    // images if a file key has changed.
    getLayoutParams().width= (widthSpec.getHorizontal());
    getLayoutParams().height= (heightSpec.getVertical());
    requestLayout();
  }
    
  @Override
  public int describeContents() {
    return 0;
  }

	@Override
  public void draw(Canvas canvas) {
    // With both images present, the stock drawing is skipped: the current state's image is
    // stretched over the whole view and the matching on or off text is drawn over it.
    if (
        stateDrawables != null &&
        stateDrawables[0] != null &&
        stateDrawables[1] != null
    ) {
      int drawableState= isChecked() ? 1 : 0;
      canvas.save();
      stateDrawables[drawableState].setBounds(0, 0, getWidth(), getHeight());
      stateDrawables[drawableState].draw(canvas);
      canvas.restore();

      CharSequence text;
      if (isChecked()) {
        text= getTextOn();
      } else {
        text= getTextOff();
      }

      Paint paint= new Paint();
      paint.setTextSize(getTextSize());
      paint.setColor(getCurrentTextColor());
      paint.setAntiAlias(true);
      int textWidth= (int) paint.measureText((String)text);
      Paint.FontMetrics fontMetrics= paint.getFontMetrics();

      // Free vertical space is halved to centre the text. For example, height 100 with ascent -30
      // and descent 8 (38 of text) and padding 5 and 5 gives 52, so 26; negative space is clamped
      // to 0.
      int textHeight=
          (getHeight() - ((int) (-fontMetrics.ascent + fontMetrics.descent)) -
          getPaddingTop() - getPaddingBottom())
      ;
      if (textHeight < 0) {
        textHeight= 0;
      } else {
        textHeight= textHeight / 2;
      }
      // Width 200, text 80 and padding 10 plus 10 give 100, so the text starts 50 px inside the
      // left padding.
      int textLeft=
          (getWidth() - textWidth -
          getPaddingLeft() - getPaddingRight())
      ;
      if (textLeft < 0) {
        textLeft= 0;
      } else {
        textLeft= textLeft / 2;
      }
      // The baseline sits textHeight plus bottom padding plus descent above the bottom edge: in
      // the example above, 100 - 26 - 5 - 8 = 61.
      canvas.drawText(
          (String)text,
          getPaddingLeft() + textLeft,
          getHeight() - textHeight - getPaddingBottom() - (int) fontMetrics.descent,
          paint
      );
    } else {
      super.draw(canvas);
    }
  }

	@Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    invalidate();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    if (
        stateDrawables != null &&
        stateDrawables[0] != null &&
        stateDrawables[1] != null
    ) {
      int desiredWidth=
          maxDrawableWidth +
          getPaddingLeft() + getPaddingRight();
      int desiredHeight=
          maxDrawableHeight +
          getPaddingTop() + getPaddingBottom();

      setMeasuredDimension(
          resolveSize(desiredWidth, widthMeasureSpec),
          resolveSize(desiredHeight, heightMeasureSpec)
      );
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
  
  @Override
  public void requestLayout() {
  	if (fileChanged) {
  		fileChanged= false;
  		setSource(imageFile);
  	}
    super.requestLayout();
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(layoutType + (popupMode ? 100 : 0));
    out.writeString((String)getTag());
    widthSpec.writeToParcel(out);
    heightSpec.writeToParcel(out);
    out.writeFloat(weight);
    out.writeString((String)getTextOn());
    out.writeString((String)getTextOff());
    textSize.writeToParcel(out);
    out.writeInt(getGravity());
    out.writeInt(getPaddingLeft());
    out.writeInt(getPaddingTop());
    out.writeInt(getPaddingRight());
    out.writeInt(getPaddingBottom());
    out.writeInt(getCurrentTextColor());
    out.writeInt(maxDrawableWidth);
    out.writeInt(maxDrawableHeight);
    imageFile.writeToParcel(out);
    out.writeString(textLabels[0]);
    out.writeString(textLabels[1]);
    out.writeString((String)getTag(R.integer.TAGOBJ_ONCLICK));
    // The state is written as the text ON or OFF, which the constructor compares against ON.
    out.writeString(isChecked() ? "ON" : "OFF");
  }
}

/*
 * Draws a meter from up to three images (base, cursor and top) and moves the cursor by an integer
 * value: it rotates it by that many degrees in the circle pattern, or shifts it along x or y in
 * the horizontal and vertical patterns. Callers read and change its settings through string keys
 * with getValue and setValue. File-related keys only set a reload flag; the next requestLayout
 * runs setSource, which loads the drawables and rescales them in computeSizes before measuring and
 * drawing. writeToParcel and the Parcel constructor must keep the same field order so a saved
 * meter can be rebuilt.
 */
package draretec.pgsmonitor.Objects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Objects;

import draretec.pgsmonitor.ItemSource;
import draretec.pgsmonitor.PGSCommand;
import draretec.pgsmonitor.PGSLayoutHelper;
import draretec.pgsmonitor.PGSMonitorActivity;
import draretec.pgsmonitor.PGSSize;
import draretec.pgsmonitor.PGSSource;
import draretec.pgsmonitor.R;
import draretec.pgsmonitor.ViewBuilder;

public class PGSMeter extends View implements Parcelable, ItemSource {
	public static final Parcelable.Creator CREATOR = new PGSMeterCreator();
	/**
	 * Image slots by index: 0 base, 1 cursor, 2 optional top; stays null until setSource accepts a
	 * source with at least two files.
	 */
	private Drawable images[];
	private boolean popup = false;
	/**
	 * Set by the file keys in setValue and consumed by requestLayout, so several file changes in a
	 * row cause only one load.
	 */
	private boolean needsReload = false;
	/**
	 * Degrees of cursor rotation in the circle pattern, or the cursor's offset in canvas units in
	 * the horizontal and vertical patterns.
	 */
	private int value = 0;
	private int min = 0;
	private int max = 0;
	/**
	 * Only ever 0 (circle), 1 (horizontal) or 2 (vertical), because the constructor and setValue
	 * assign nothing else.
	 */
	private int pattern = 0;
	private int kind;
	/**
	 * Scaled image sizes, indexed like images; filled by computeSizes.
	 */
	private int widths[];
	private int heights[];
	protected float weight;
	private boolean reverse;
	protected Context context;
	protected PGSSize widthSpec;
	protected PGSSize heightSpec;
	/**
	 * Point 0 is the pivot on the base, 1 the pivot on the cursor, and 2 the point on the top
	 * image where the base pivot is placed.
	 */
	private Point centerPoints[];
	private PGSSource fileSource;
	
	public PGSMeter(Context context, int kind, String tag, PGSSize widthSpec, PGSSize heightSpec, float weight) {
		super(context);
		// kinds offset by 100 mark a popup object
		if(kind >= 100) {
			kind -= 100;
			popup = true;
		}
		this.context = context;
		this.kind = kind;
		this.widthSpec = widthSpec;
		this.heightSpec = heightSpec;
		this.weight = weight;
		// The context must be a PGSMonitorActivity with a non-null command, otherwise the cast or
		// requireNonNull throws.
		fileSource = new PGSSource(Objects.requireNonNull(((PGSMonitorActivity)context).command));
		
		widths = new int[3];
		heights = new int[3];
		reverse = false;
		value = 0;
		min = 0;
		max = 100;
		pattern = 0;
		centerPoints = new Point[3];
		centerPoints[0] = new Point();
		centerPoints[1] = new Point();
		centerPoints[2] = new Point();
		// A null tag gets a generated name from the command so every meter has a Name.
		if(tag == null)
			setTag(((PGSMonitorActivity)context).command.nextName());
		else
			setTag(tag);
		// Uses kind after the popup offset has been removed.
		ViewGroup.LayoutParams p = PGSLayoutHelper.createLayoutParams(kind, widthSpec, heightSpec, weight);
		// If the helper returns no params, the view keeps whatever layout params it already has.
		if(p != null)
			setLayoutParams(p);
	}
	
	public PGSMeter(Context context, Parcel p) {
		// Reads back in the order writeToParcel writes.
		this(context, p.readInt(), p.readString(), new PGSSize(((PGSMonitorActivity)context).command, p),
				new PGSSize(((PGSMonitorActivity)context).command, p), p.readFloat());
		// Padding is not part of the delegated constructor, so it is read here, right after the
		// weight.
		setPadding(p.readInt(), p.readInt(), p.readInt(), p.readInt());
		// Loads the images only if the stored source lists at least two files; otherwise the empty
		// source from the constructor stays.
		setSource(new PGSSource(((PGSMonitorActivity)context).command, p));
		// Values pass through setValue, so a null or unparsable string leaves the default min 0,
		// max 100 or value 0.
		for(String key : new String[] {"Min", "Max", "Value"})
			setValue(key, p.readString());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel p, int flags) {
		// Puts the popup offset back so the constructor strips it again: kind 3 with popup writes
		// 103, which reads back as kind 3 with popup true.
		p.writeInt(kind + (popup ? 100 : 0));
		p.writeString((String)getTag());
		widthSpec.writeToParcel(p);
		heightSpec.writeToParcel(p);
		p.writeFloat(weight);
		p.writeInt(getPaddingLeft());
		p.writeInt(getPaddingTop());
		p.writeInt(getPaddingRight());
		p.writeInt(getPaddingBottom());
		fileSource.writeToParcel(p);
		for(String key : new String[] {"Min", "Max", "Value"})
			p.writeString(getValue(key));
	}
	
	/**
	 * Does nothing until both base and cursor images exist, which matches the guard in onMeasure.
	 */
	private void computeSizes() {
		if(images == null || images[0] == null || images[1] == null)
			return;
		float scale = ((PGSMonitorActivity)context).command.getScale();
		// The cast truncates: an intrinsic width of 201 at scale 1.5 gives 301.
		widths[0] = (int)(images[0].getIntrinsicWidth() * scale);
		heights[0] = (int)(images[0].getIntrinsicHeight() * scale);
		widths[1] = (int)(images[1].getIntrinsicWidth() * scale);
		heights[1] = (int)(images[1].getIntrinsicHeight() * scale);
		if(images[2] != null) {
			widths[2] = (int)(images[2].getIntrinsicWidth() * scale);
			heights[2] = (int)(images[2].getIntrinsicHeight() * scale);
		}
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		// If a file key has set needsReload, this call also reloads the images.
		requestLayout();
	}
	
	@Override
	public final int getTypeCode() {
		return 22;
	}
	
	@Override
	public final String getValue(String key) {
		String result = null;
		if(key.compareTo("Popup") == 0)
			result = popup ? "true" : "false";
		else if(key.compareTo("KeyList") == 0) {
			result = "NotifyList,Name,Alias,Type,Value,Width,Height,Weight,Padding,Margin,Hide,Disable,BGColor";
			result += ",Clickable,OnClick";
			result += ",FileBase,FileTop,FileCursor,FileSource,FilePath";
			result += ",CenterPosBase,CenterPosTop,CenterPosCursor,Min,Max,Pattern,Revers";
		}
		else if(key.compareTo("Name") == 0)
			result = (String)getTag();
		else if(key.compareTo("Alias") == 0)
			result = (String)getTag(R.integer.TAGOBJ_ALIAS);
		else if(key.compareTo("Type") == 0)
			result = "METER";
		else if(key.compareTo("Width") == 0)
			result = Integer.toString(getLayoutParams().width);
		else if(key.compareTo("Height") == 0)
			result = Integer.toString(getLayoutParams().height);
		else if(key.compareTo("Weight") == 0)
			result = Float.toString(weight);
		else if(key.compareTo("Padding") == 0)
			result = String.format("%d,%d,%d,%d", getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		else if(key.compareTo("Margin") == 0) {
			// The layout params must be MarginLayoutParams here, or the cast throws.
			ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) getLayoutParams();
			result = String.format("%d,%d,%d,%d", mp.leftMargin, mp.topMargin, mp.rightMargin, mp.bottomMargin);
		}
		else if(key.compareTo("Hide") == 0)
			result = Boolean.toString(!isShown());
		else if(key.compareTo("Disable") == 0)
			result = Boolean.toString(isEnabled() ? false : true);
		else if(key.compareTo("BGColor") == 0)
			result = ViewBuilder.backgroundColorName(this);
		else if(key.compareTo("CenterPosBase") == 0)
			result = centerPoints[0].toString();
		else if(key.compareTo("CenterPosCursor") == 0)
			result = centerPoints[1].toString();
		else if(key.compareTo("CenterPosTop") == 0)
			result = centerPoints[2].toString();
		else if(key.compareTo("Pattern") == 0)
			result = pattern == 2 ? "VERTICAL" : pattern == 1 ? "HORIZONTAL" : "CIRCLE";
		else if(key.compareTo("Revers") == 0)
			result = Boolean.toString(reverse);
		else if(key.compareTo("Clickable") == 0)
			result = Boolean.toString(isClickable());
		else if(key.compareTo("FileBase") == 0)
			result = fileSource.getFile(0);
		else if(key.compareTo("FileCursor") == 0)
			result = fileSource.getFile(1);
		else if(key.compareTo("FileTop") == 0)
			result = fileSource.getFile(2);
		else if(key.compareTo("FilePath") == 0)
			result = fileSource.getUri();
		else if(key.compareTo("FileSource") == 0) {
			String[] types = new String[]{"BUILTIN", "STATION", "STORAGE", "URI"};
			// Indexes the names by the source type, so the type must be 0 to 3.
			result = types[fileSource.getType()];
		}
		else if(key.compareTo("Max") == 0)
			result = Integer.toString(max);
		else if(key.compareTo("Min") == 0)
			result = Integer.toString(min);
		else if(key.compareTo("OnClick") == 0)
			result = (String)getTag(R.integer.TAGOBJ_ONCLICK);
		else if(key.compareTo("Value") == 0)
			result = String.format("%d", value);
		return result;
	}
	
	@Override
	public final int setValue(String key, String val) {
		try {
			if(val != null) {
				if(key.compareTo("Name") == 0) {
					setTag(val);
					return 0;
				}
				else if(key.compareTo("Alias") == 0) {
					setTag(R.integer.TAGOBJ_ALIAS, val);
					return 0;
				}
				else if(key.compareTo("Type") == 0)
					return 0;
				else if(key.compareTo("Width") == 0) {
					widthSpec.parseSize(val);
					getLayoutParams().width = widthSpec.getHorizontal();
					return 1;
				}
				else if(key.compareTo("Height") == 0) {
					heightSpec.parseSize(val);
					getLayoutParams().height = heightSpec.getVertical();
					return 1;
				}
				else if(key.compareTo("Weight") == 0) {
					// Weight only applies inside a LinearLayout; otherwise the call falls through
					// and returns 0 with weight unchanged.
					if(getLayoutParams() instanceof LinearLayout.LayoutParams) {
						weight = Float.parseFloat(val);
						((LinearLayout.LayoutParams)getLayoutParams()).weight = weight;
						return 1;
					}
				}
				else if(key.compareTo("Padding") == 0) {
					((PGSMonitorActivity)context).command.applyPadding(this, val);
					return 0;
				}
				else if(key.compareTo("Margin") == 0) {
					((PGSMonitorActivity)context).command.applyMargins(this, val);
					return 0;
				}
				else if(key.compareTo("BGColor") == 0) {
					PGSCommand.applyBackgroundColor(this, val);
					return 1;
				}
				else if(key.compareTo("Hide") == 0) {
					// INVISIBLE keeps the meter's space in the layout.
					setVisibility(Boolean.parseBoolean(val) ? View.INVISIBLE : View.VISIBLE);
					return 0;
				}
				else if(key.compareTo("Disable") == 0) {
					setEnabled(Boolean.parseBoolean(val) ? false : true);
					return 0;
				}
				else if(key.compareTo("CenterPosBase") == 0) {
					// Expects "x,y", so "40,60" sets (40,60) and extra parts are ignored. Both
					// numbers are parsed before set is called, so a bad second part leaves the
					// point unchanged.
					String[] s = val.split(",");
					if(s.length >= 2) {
						centerPoints[0].set(Integer.parseInt(s[0]), Integer.parseInt(s[1]));
						return 0;
					}
				}
				else if(key.compareTo("CenterPosCursor") == 0) {
					String[] s = val.split(",");
					if(s.length >= 2) {
						centerPoints[1].set(Integer.parseInt(s[0]), Integer.parseInt(s[1]));
						return 0;
					}
				}
				else if(key.compareTo("CenterPosTop") == 0) {
					String[] s = val.split(",");
					if(s.length >= 2) {
						centerPoints[2].set(Integer.parseInt(s[0]), Integer.parseInt(s[1]));
						return 0;
					}
				}
				else if(key.compareTo("Pattern") == 0) {
					// Any text other than HORIZONTAL or VERTICAL, such as CIRCLE, selects pattern
					// 0.
					if(val.compareTo("HORIZONTAL") == 0)
						pattern = 1;
					else if(val.compareTo("VERTICAL") == 0)
						pattern = 2;
					else
						pattern = 0;
					return 0;
				}
				else if(key.compareTo("Revers") == 0) {
					reverse = Boolean.parseBoolean(val);
					return 0;
				}
				else if(key.compareTo("Clickable") == 0) {
					setClickable(Boolean.parseBoolean(val));
					return 0;
				}
				else if(key.compareTo("FileBase") == 0) {
					// File indices match the image slots; the images are reloaded on the next
					// requestLayout, not here.
					fileSource.setFile(0, val);
					try {
						needsReload = true;
						return 2;
					}
					catch(NumberFormatException e) { /* nothing */ }
					return 2;
				}
				else if(key.compareTo("FileCursor") == 0) {
					fileSource.setFile(1, val);
					try {
						needsReload = true;
						return 2;
					}
					catch(NumberFormatException e) { /* nothing */ }
					return 2;
				}
				else if(key.compareTo("FileTop") == 0) {
					fileSource.setFile(2, val);
					try {
						needsReload = true;
						return 2;
					}
					catch(NumberFormatException e) { /* nothing */ }
					return 2;
				}
				else if(key.compareTo("FilePath") == 0) {
					fileSource.setUri(val);
					try {
						needsReload = true;
						return 2;
					}
					catch(NumberFormatException e) { /* nothing */ }
					return 2;
				}
				else if(key.compareTo("FileSource") == 0) {
					fileSource.parseType(val);
					try {
						needsReload = true;
						return 2;
					}
					catch(NumberFormatException e) { /* nothing */ }
					return 2;
				}
				else if(key.compareTo("Max") == 0) {
					// A value that fails to parse throws before the assignment, so max keeps its
					// old value.
					max = Integer.parseInt(val);
					return 0;
				}
				else if(key.compareTo("Min") == 0) {
					min = Integer.parseInt(val);
					return 0;
				}
				else if(key.compareTo("OnClick") == 0) {
					setTag(R.integer.TAGOBJ_ONCLICK, val);
					return 0;
				}
				else if(key.compareTo("Value") == 0) {
					// With pattern 0, "45" turns the cursor 45 degrees on the next draw.
					value = Integer.parseInt(val);
					return 1;
				}
			}
		}
		catch(NumberFormatException e) { /* nothing */ }
		return 0;
	}
	
	@Override
	public final void addItem(String title, int index, Drawable draw) {
		// Ignored until setSource has allocated images; index must be 0 to 2.
		if(draw != null && images != null) {
			// Any index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
			images[index] = draw;
			// A new image can change the measured size, so sizes are recomputed before redrawing.
			computeSizes();
			invalidate();
		}
	}
	
	@Override
	public final void removeItem(String title) { /* nothing */ }
	
	@Override
	public final void setSource(PGSSource source) {
		// A null source or one with fewer than two files is ignored, and the current source and
		// images stay.
		if(source == null || source.getFileCount() < 2)
			return;
		fileSource = source;
		int[] dummy = new int[2];
		// A fresh array each time, so images from an earlier source are dropped even where the new
		// source has no file for a slot.
		images = new Drawable[3];
		((PGSMonitorActivity)context).command.loadDrawables(context, (String)getTag(), this,
				fileSource, images, dummy);
		computeSizes();
	}
	
	@Override
	public final void clear() {
		// Restores the width and height from the stored size specs.
		getLayoutParams().width = widthSpec.getHorizontal();
		getLayoutParams().height = heightSpec.getVertical();
		requestLayout();
	}
	
	@Override
	public void draw(Canvas canvas) {
		// With no base image the view draws as a plain View.
		if(images == null || images[0] == null) {
			super.draw(canvas);
			return;
		}
		if(pattern == 0) {
			canvas.save();
			// Moves the base so that its pivot lands on the top image's point. Example: with base
			// pivot (50,50) and top point (60,60), the base is drawn at (10,10).
			if(images[2] != null)
				canvas.translate(centerPoints[2].x - centerPoints[0].x,
						centerPoints[2].y - centerPoints[0].y);
			images[0].setBounds(0, 0, widths[0], heights[0]);
			images[0].draw(canvas);
			if(images[1] != null) {
				canvas.save();
				// The cursor's own pivot is put on the base pivot and turned there; positive
				// degrees turn clockwise on screen, and reverse negates them. With cursor pivot
				// (5,40) and value 30, that pivot ends at (60,60) in view coordinates, turned 30
				// degrees.
				canvas.translate(centerPoints[0].x, centerPoints[0].y);
				canvas.rotate(reverse ? -value: value);
				canvas.translate(-centerPoints[1].x, -centerPoints[1].y);
				images[1].setBounds(0, 0, widths[1], heights[1]);
				images[1].draw(canvas);
				canvas.restore();
			}
			canvas.restore();
			// The top image is drawn last at the origin, so it covers the base and cursor.
			if(images[2] != null) {
				canvas.save();
				images[2].setBounds(0, 0, widths[2], heights[2]);
				images[2].draw(canvas);
				canvas.restore();
			}
		}
		else if(pattern == 1) {
			canvas.save();
			if(images[2] != null)
				canvas.translate(centerPoints[2].x - centerPoints[0].x,
						centerPoints[2].y - centerPoints[0].y);
			images[0].setBounds(0, 0, widths[0], heights[0]);
			images[0].draw(canvas);
			if(images[1] != null) {
				canvas.save();
				canvas.translate(centerPoints[0].x, centerPoints[0].y);
				// Same placement as the circle pattern, but the cursor moves value units along x
				// instead of turning; reverse moves it left.
				canvas.translate(reverse ? -value : value, 0);
				canvas.translate(-centerPoints[1].x, -centerPoints[1].y);
				images[1].setBounds(0, 0, widths[1], heights[1]);
				images[1].draw(canvas);
				canvas.restore();
			}
			canvas.restore();
			if(images[2] != null) {
				canvas.save();
				images[2].setBounds(0, 0, widths[2], heights[2]);
				images[2].draw(canvas);
				canvas.restore();
			}
		}
		else if(pattern == 2) {
			canvas.save();
			if(images[2] != null)
				canvas.translate(centerPoints[2].x - centerPoints[0].x,
						centerPoints[2].y - centerPoints[0].y);
			images[0].setBounds(0, 0, widths[0], heights[0]);
			images[0].draw(canvas);
			if(images[1] != null) {
				canvas.save();
				canvas.translate(centerPoints[0].x, centerPoints[0].y);
				// Canvas y grows downward, so a positive value moves the cursor down unless
				// reverse is set.
				canvas.translate(0, reverse ? -value : value);
				canvas.translate(-centerPoints[1].x, -centerPoints[1].y);
				images[1].setBounds(0, 0, widths[1], heights[1]);
				images[1].draw(canvas);
				canvas.restore();
			}
			canvas.restore();
			if(images[2] != null) {
				canvas.save();
				images[2].setBounds(0, 0, widths[2], heights[2]);
				images[2].draw(canvas);
				canvas.restore();
			}
		}
	}
	
	@Override
	protected void onMeasure(int width, int height) {
		if(images == null || images[0] == null || images[1] == null) {
			super.onMeasure(width, height);
			return;
		}
		// The size is the scaled base image plus padding: a 300x200 base with padding 10 on each
		// side gives 320x220, and then resolveSize applies the parent's exact or at-most limits.
		int measuredWidth = widths[0] + getPaddingLeft() + getPaddingRight();
		int measuredHeight = heights[0] + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(
				resolveSize(measuredWidth, width),
				resolveSize(measuredHeight, height)
		);
	}
	
	@Override
	public void requestLayout() {
		// The flag is cleared before setSource because setSource calls computeSizes, which
		// calls requestLayout again. With the flag still set, this would recurse forever.
		if(needsReload) {
			needsReload = false;
			setSource(fileSource);
		}
		// Reached on every call, so a reload never replaces the normal layout request.
		super.requestLayout();
	}
}

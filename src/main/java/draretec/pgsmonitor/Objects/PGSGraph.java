package draretec.pgsmonitor.Objects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import draretec.pgsmonitor.ItemSource;
import draretec.pgsmonitor.PGSCommand;
import draretec.pgsmonitor.PGSLayoutHelper;
import draretec.pgsmonitor.PGSMonitorActivity;
import draretec.pgsmonitor.PGSSize;
import draretec.pgsmonitor.PGSSource;
import draretec.pgsmonitor.R;
import draretec.pgsmonitor.ViewBuilder;

/**
 * A View that plots numeric series from comma-separated samples and draws its own axes, labels and
 * buttons. Its settings are read and written as ItemSource name and value pairs.
 */
public final class PGSGraph extends View implements ItemSource {
	private final String tagPrefix = "PG@PGSGraph:";
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private boolean popupMode = false;
	private boolean needsRefresh = false;
	int width = 0;
	int height = 0;
	int yLabelWidth = 100;
	int axisHeight = 30;
	private boolean enablePinch = false;
	public PGSSource fileSource;
	boolean lockXAxis = false;
	boolean lockScaleY = false;
	private boolean dateScale = false;
	private boolean autoScroll = true;
	double pendingScaleX, pendingScaleY, pendingOffsetX, pendingOffsetY;
	double [] pairBuffer = new double[2];

	/**
	 * viewTransform is assigned in the constructor, and baseTransform is rebuilt on every draw.
	 */
	ViewTransform viewTransform, baseTransform = new ViewTransform(this);
	double [] pairBufferCopy = new double[2];

	protected FlingScroller flinger;

	private int dragDirection = 0;
	int [] buttonX = new int[5];
	int [] buttonId = new int [5];
	int buttonRadius = 25;

	SeriesList series = new SeriesList(this);

	private Context context;
	private int layoutType;
	private PGSSize widthSpec, heightSpec;
	private float weight;

	final Handler handler = new Handler();
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleListener(this);
	int selectionMode = 0;
	Runnable scrollRunnable = new ScrollRunnable(this), settleRunnable = new SettleRunnable(this);
	private GestureDetector.OnGestureListener gestureListener = new GestureListener(this);
	int refreshCountdown = 0;
	Runnable refreshRunnable = new RefreshRunnable(this);

	public PGSGraph(Context context, int type, String tag, PGSSize widthSpec, PGSSize heightSpec, float weight) {
		super(context);

		// Type codes of 100 and above mark popup mode and are shifted down by 100. For example, 103
		// becomes type 3 with popupMode set.
		if (type >= 100) {
			type -= 100;
			popupMode = true;
		}

		this.context = context;
		this.layoutType = type;
		this.widthSpec = widthSpec;
		this.heightSpec = heightSpec;
		this.weight = weight;

		viewTransform = new ViewTransform(this);

		// The context must be a PGSMonitorActivity, since its command object is used here and
		// later.
		fileSource = new PGSSource(((PGSMonitorActivity) this.context).command);

		setTag(tag == null ? ((PGSMonitorActivity) this.context).command.nextName() : tag);

		enablePinch = false;

		setBackgroundColor(Color.TRANSPARENT);

		ViewGroup.LayoutParams layout = PGSLayoutHelper.createLayoutParams(type, widthSpec, heightSpec, weight);
		if (layout != null)
			setLayoutParams(layout);
	}

	/**
	 * The first field is the x value, and field i goes to series i-1. Type 0 reads x as an
	 * integer. Type 1 reads x as a yyyy-MM-dd date converted to epoch seconds. The return value
	 * reflects only the last numeric field.
	 */
	private boolean appendSamples(String strData, int dataType) {
		String [] sData = strData.split(",");
		int xValue = Integer.MIN_VALUE;
		boolean modified = false;

		for (int i = 0; i < sData.length; i++) {
			if (i == 0) {
				switch (dataType) {
				case 0:
					try {
						xValue = Integer.parseInt(sData[i]);
					} catch (NumberFormatException e) {
						// Time value is not valid
					}
					break;
				case 1:
					try {
						xValue = (int) (dateFormat.parse(sData[i]).getTime() / 1000);
					} catch (ParseException e) {
						// Time value is not valid
					}
					break;
				}
				continue;
			}
			// Series are created the first time a column appears. "5,1.0,2.0" on an empty list
			// creates a red and a green series. Columns past the sixth keep the DataSeries default
			// colour.
			if (i - 1 >= series.size()) {
				DataSeries newSeries = new DataSeries(this);

				switch (i - 1) {
				case 0:
					newSeries.setColor(Color.RED);
					break;
				case 1:
					newSeries.setColor(Color.GREEN);
					break;
				case 2:
					newSeries.setColor(Color.BLUE);
					break;
				case 3:
					newSeries.setColor(Color.argb(255, 200, 200,   0));
					break;
				case 4:
					newSeries.setColor(Color.MAGENTA);
					break;
				case 5:
					newSeries.setColor(Color.CYAN);
					break;
				}

				series.addSeries(newSeries);
			}
			try {
				float fData = Float.parseFloat(sData[i]);
				// Integer.MIN_VALUE means the x field did not parse, so the value is added without
				// an x position.
				if (xValue == Integer.MIN_VALUE)
					modified = series.get(i - 1).addValue(fData);
				else
					modified = series.get(i - 1).addValueAt(fData, xValue);
			} catch (NumberFormatException e) {

			}
		}

		return modified;
	}

	@Override
	public final int getTypeCode() {
		return 25;
	}

	@Override
	public final int setValue(String name, String value) {
		int result = 0;
		try {
			if (name.compareTo("Name") == 0) {
				setTag(value);
			} else if (name.compareTo("Alias") == 0) {
				setTag(R.integer.TAGOBJ_ALIAS, value);
			} else if (name.compareTo("Type") == 0) {

			} else if (name.compareTo("Width") == 0) {
				result = 1;
				widthSpec.parseSize(value);
				getLayoutParams().width = widthSpec.getHorizontal();
			} else if (name.compareTo("Height") == 0) {
				result = 1;
				heightSpec.parseSize(value);
				getLayoutParams().height = heightSpec.getVertical();
			} else if (name.compareTo("Weight") == 0) {
				if (LinearLayout.LayoutParams.class.isInstance(getLayoutParams())) {
					result = 1;
					weight = Float.parseFloat(value);
					((LinearLayout.LayoutParams) getLayoutParams()).weight = weight;
				}
			} else if (name.compareTo("Padding") == 0) {
				((PGSMonitorActivity) context).command.applyPadding(this, value);
			} else if (name.compareTo("Margin") == 0) {
				((PGSMonitorActivity) context).command.applyMargins(this, value);
			} else if (name.compareTo("BGColor") == 0) {
				result = 1;
				PGSCommand.applyBackgroundColor(this, value);
			} else if (name.compareTo("Hide") == 0) {
				setVisibility(Boolean.parseBoolean(value) ? View.INVISIBLE : View.VISIBLE);
			} else if (name.compareTo("Disable") == 0) {
				setEnabled(!Boolean.parseBoolean(value));
			} else if (name.compareTo("File") == 0 || name.compareTo("Value") == 0) {
				if (fileSource.getFile(0) != value) {
					result = 2;
					fileSource.setFile(0, value);
				}
			} else if (name.compareTo("FilePath") == 0) {
				if (fileSource.getUri() != value) {
					result = 2;
					fileSource.setUri(value);
				}
			} else if (name.compareTo("FileSource") == 0) {
				if (fileSource.getTypeName() != value) {
					result = 2;
					fileSource.parseType(value);
				}
			} else if (name.compareTo("Clickable") == 0) {
				setClickable(Boolean.parseBoolean(value));
			} else if (name.compareTo("EnablePinch") == 0) {
				result = 1;
				enablePinch = value.compareToIgnoreCase("true") == 0;
			} else if (name.compareTo("OnClick") == 0) {
				setTag(R.integer.TAGOBJ_ONCLICK, value);
			} else if (name.compareTo("AutoScroll") == 0) {
				result = 1;
				autoScroll = value.compareToIgnoreCase("true") == 0;
			} else if (name.compareTo("DateScale") == 0) {
				dateScale = value.compareToIgnoreCase("true") == 0;
				result = 2;
			} else if (name.compareTo("Data") == 0) {
				if (value.compareToIgnoreCase("Clear") == 0)
					series.clearAll();
			} else if (name.compareTo("AddData") == 0) {
				int countX = width - getPaddingLeft() - getPaddingRight() - yLabelWidth;
				double oldMaxX = series.getMaxX();
				boolean appended;
				// Surrounding brackets are stripped before parsing.
				if (value.charAt(0) == '[')
					appended = appendSamples(value.substring(1, value.length() - 1), 0);
				else
					appended = appendSamples(value, 0);
				if (autoScroll) {
					if (appended && !lockScaleY && height > 0) {
						int countY = height - getPaddingTop() - getPaddingBottom() - axisHeight;
						// The y range is padded by one twentieth on each side. A range of 200 on
						// 400 px gives a padding of 10 and a scale of 400/220, about 1.82. The top
						// value becomes max+10.
						double yPadding = series.getRangeY() / 20;
						viewTransform.setScaleY((double)countY / (series.getRangeY() + yPadding * 2));
						viewTransform.f = 0;
						series.setMaxValue((float)(yPadding + series.getMaxY()));
					}
					int beforeScroll = (int) (oldMaxX * viewTransform.a + viewTransform.e);
					int afterScroll = (int) (series.getMaxX() * viewTransform.a + viewTransform.e);
					// This scrolls only when this append pushes the newest x past the right edge.
					// If the user had already moved away so that the old maximum was off screen,
					// the view stays put. The new offset puts maxX at the edge: a=2, maxX=500 and
					// countX=800 give e=-200, and 500*2-200 = 800.
					if (beforeScroll <= countX && afterScroll > countX)
						viewTransform.e = -(viewTransform.a * series.getMaxX() - countX);
				}
			} else if (name.compareTo("ScaleX") == 0) {
				viewTransform.setScaleX(Double.parseDouble(value));
				result = 2;
			} else if (name.compareTo("ScaleY") == 0) {
				viewTransform.setScaleY(Double.parseDouble(value));
				result = 2;
			} else if (name.compareTo("OffsetX") == 0) {
				viewTransform.e = Double.parseDouble(value);
				result = 2;
			} else if (name.compareTo("OffsetY") == 0) {
				viewTransform.f = Double.parseDouble(value);
				result = 2;
			} else if (name.compareTo("ScaleLock") == 0) {
				lockScaleY = value.compareToIgnoreCase("true") == 0;
			} else if (name.compareTo("AutoScaleY") == 0) {
				int countY = height - getPaddingTop() - getPaddingBottom() - axisHeight;
				// This keeps the scale from going negative before layout.
				if (countY < 0)	countY = 0;
				double yPadding = series.getRangeY() / 20;
				viewTransform.setScaleY((double)countY / (series.getRangeY() + yPadding * 2));
				viewTransform.f = 0;
				series.setMaxValue((float)(yPadding + series.getMaxY()));
			}
		} catch (NumberFormatException e) {
			return 0;
		}
		// the data is reloaded on the next layout request
		if (result == 2)
			needsRefresh = true;
		return result;
	}

	@Override
	public final String getValue(String name) {
		// Unknown names yield null. ScaleX, ScaleY, OffsetX and OffsetY read a, d, e and f of
		// viewTransform.
		String value = null;

		if (name.compareTo("Popup") == 0)
			value = popupMode ? "true" : "false";
		else if (name.compareTo("KeyList") == 0) {
			value = "NotifyList,Name,Alias,Type,Value,Width,Height,Weight,Padding,Margin,Hide,Disable,BGColor";
			value += ",Clickable,OnClick,InList";
			value += ",EnablePinch,ScaleType,EnableCache";
			value += ",ScaleX,ScaleY,OffsetX,OffsetY,ScaleLock,AutoScaleY";
		} else if (name.compareTo("Name") == 0) {
			value = (String)getTag();
		} else if (name.compareTo("Alias") == 0) {
			value = (String)getTag(R.integer.TAGOBJ_ALIAS);
		} else if (name.compareTo("Type") == 0) {
			value = "GRAPH";
		} else if (name.compareTo("Width") == 0) {
			value = Integer.toString(getLayoutParams().width);
		} else if (name.compareTo("Height") == 0) {
			value = Integer.toString(getLayoutParams().height);
		} else if (name.compareTo("Weight") == 0) {
			value = Float.toString(weight);
		} else if (name.compareTo("Padding") == 0) {
			int left = getPaddingLeft(), top = getPaddingTop(), right = getPaddingRight(), bottom = getPaddingBottom();
			value = String.format("%d,%d,%d,%d", left, top, right, bottom);
		} else if (name.compareTo("Margin") == 0) {
			int left = 0, top = 0, right = 0, bottom = 0;
			// Throws ClassCastException unless the layout params are MarginLayoutParams.
			ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) getLayoutParams();
			left = param.leftMargin; top = param.topMargin; right = param.rightMargin; bottom = param.bottomMargin;
			value = String.format("%d,%d,%d,%d", left, top, right, bottom);
		} else if (name.compareTo("Hide") == 0) {
			value = Boolean.toString(!isShown());
		} else if (name.compareTo("Disable") == 0) {
			value = Boolean.toString(!isEnabled());
		} else if (name.compareTo("BGColor") == 0) {
			value = ViewBuilder.backgroundColorName(this);
		} else if (name.compareTo("File") == 0) {
			value = fileSource.getFile(0);
		} else if (name.compareTo("FilePath") == 0) {
			value = fileSource.getUri();
		} else if (name.compareTo("FileSource") == 0) {
			String [] typeName = { "BUILTIN", "STATION", "STORAGE", "URI" };
			// Relies on getType() returning 0 to 3.
			value = typeName[fileSource.getType()];
		} else if (name.compareTo("Clickable") == 0) {
			value = Boolean.toString(isClickable());
		} else if (name.compareTo("EnablePinch") == 0) {
			value = enablePinch ? "true" : "false";
		} else if (name.compareTo("AutoScroll") == 0) {
			value = autoScroll ? "true" : "false";
		} else if (name.compareTo("DateScale") == 0) {
			value = dateScale ? "true" : "false";
		} else if (name.compareTo("OffsetX") == 0) {
			value = String.format("%f", viewTransform.e);
		} else if (name.compareTo("OffsetY") == 0) {
			value = String.format("%f", viewTransform.f);
		} else if (name.compareTo("ScaleX") == 0) {
			value = String.format("%f", viewTransform.a);
		} else if (name.compareTo("ScaleY") == 0) {
			value = String.format("%f", viewTransform.d);
		} else if (name.compareTo("OnClick") == 0) {
			value = (String)getTag(R.integer.TAGOBJ_ONCLICK);
		}

		return value;
	}

	@Override
	public final void addItem(String fileName, int type, Drawable thumbnail) {
		try {
			FileInputStream in = context.openFileInput(fileName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null)
				appendSamples(line, 1);
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (height == 0) {
			removeCallbacks(refreshRunnable);
			refreshCountdown = 20;
			post(refreshRunnable);
		} else {
			int countY = height - getPaddingTop() - getPaddingBottom() - axisHeight;
			double yPadding = series.getRangeY() / 20;
			viewTransform.setScaleY((double)countY / (series.getRangeY() + yPadding * 2));
			viewTransform.f = 0;
			series.setMaxValue((float)(yPadding + series.getMaxY()));

			// This scrolls so the last x sits at the right edge of the plot.
			int countX = width - getPaddingLeft() - getPaddingRight() - yLabelWidth;
			viewTransform.e = -(viewTransform.a * series.getMaxX() - countX);

			invalidate();
		}
	}

	@Override
	public final void clear() {
	}

	@Override
	public final void removeItem(String itemText) {
	}

	@Override
	public final void setSource(PGSSource source) {
		fileSource = source;
		if (fileSource.getFileCount() != 0) {
			String dataName = fileSource.getFile(0);
			int typeStart = dataName.indexOf(".");
			String dataType;
			if (typeStart > 0)
				dataType = dataName.substring(typeStart + 1);
			else
				dataType = "";

			String objectName = (String) getTag();
			String session = ((PGSMonitorActivity) context).command.connection.getSessionParam();
			String fileName = dataName.replaceAll("/", "-@-");

			boolean refresh = false;
			String getFileCommand = "{'Commands':[";

			File cacheFile = context.getFileStreamPath(fileName);
			if (!cacheFile.exists() && cacheFile.length() < 0) {
				getFileCommand += String.format("{'Command':'GETFILE','File':'%s','ObjectName':'%s'%s}", dataName, objectName, session);
			} else {
				int fileLength = (int) cacheFile.length();
				long lastUpdate = cacheFile.lastModified();
				long currentTime = new Date().getTime();
				if (currentTime < lastUpdate) {
					addItem(fileName, 0, null);
				} else {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String modifiedTime = sdf.format(new Date(lastUpdate));
					getFileCommand += String.format("{'Command':'GETFILE','File':'%s','Length':%d,'Date':'%s','ObjectName':'%s'%s}", dataName, fileLength, modifiedTime, objectName, session);
					refresh = true;
				}
			}

			if (refresh) {
				getFileCommand += "]}";
				((PGSMonitorActivity) context).command.connection.handler.sendMessage(handler.obtainMessage(533, getFileCommand));
			}
		}
	}

	/**
	 * Must run before the first touch event, because dispatchTouchEvent uses both detectors.
	 */
	public final void initTouchHandlers() {
		flinger = new FlingScroller(this, getContext(), new OvershootInterpolator());
		gestureDetector = new GestureDetector(getContext(), gestureListener);
		scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= gestureDetector.onTouchEvent(ev);
		handled |= scaleDetector.onTouchEvent(ev);
		return handled;
	}

	@Override
	public final void draw(Canvas canvas) {
		super.draw(canvas);

		canvas.drawColor(Color.TRANSPARENT);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(Color.BLACK);

		int leftMargin = getPaddingLeft();
		int topMargin = getPaddingTop();
		int countX = width - getPaddingLeft() - getPaddingRight();
		int countY = height - getPaddingTop() - getPaddingBottom();

		canvas.clipRect(leftMargin, topMargin, leftMargin + countX, topMargin + countY);

		int plotLeft = leftMargin + yLabelWidth;
		int plotWidth = countX - yLabelWidth;
		int plotHeight = countY - axisHeight;

		synchronized (this) {
			baseTransform.reset();
			baseTransform.translate(0, series.getMaxValue() * viewTransform.d);

			// baseTransform = viewTransform * baseTransform
			double newA = viewTransform.a * baseTransform.a + viewTransform.b * baseTransform.c;
			double newB = viewTransform.a * baseTransform.b + viewTransform.b * baseTransform.d;
			double newC = viewTransform.c * baseTransform.a + viewTransform.d * baseTransform.c;
			double newD = viewTransform.c * baseTransform.b + viewTransform.d * baseTransform.d;
			double newE = viewTransform.e * baseTransform.a + viewTransform.f * baseTransform.c + baseTransform.e;
			double newF = viewTransform.e * baseTransform.b + viewTransform.f * baseTransform.d + baseTransform.f;
			baseTransform.a = newA;
			baseTransform.b = newB;
			baseTransform.c = newC;
			baseTransform.d = newD;
			baseTransform.e = newE;
			baseTransform.f = newF;

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);
			paint.setTextSize(16);

			// Picks the smallest y step whose spacing exceeds 32 px. With d=0.5, step 100 gives 50
			// px. If no step qualifies, 50000 remains.
			int step = 100000;
			int [] stepsY = new int [] { 1, 5, 10, 50, 100, 500, 1000, 5000, 10000, 50000 };

			for (int j = 0; j < stepsY.length; j++) {
				step = stepsY[j];
				if (baseTransform.d * step > 32)
					break;
			}

			double bottom, top;

			// Labels are counted up from zero so they fall on multiples of the step. Values below
			// the plot are skipped, and the loop ends above the top edge.
			for (long i = 0; baseTransform.d > 0; i += step) {
				top = baseTransform.f + -i * baseTransform.d;
				if (top >= plotHeight)
					continue;

				if (top < 0)
					break;

				String value = String.format("%d", i);
				int valueWidth = (int) paint.measureText(value);
				canvas.drawText(value, yLabelWidth - valueWidth - 15, (float) (8 + top), paint);
				canvas.drawLine(yLabelWidth - 10, (float) top, yLabelWidth, (float) top, paint);
			}

			// Negative labels are drawn the same way, counting down from zero.
			for (long i = 0; baseTransform.d > 0; i -= step) {
				bottom = baseTransform.f + -i * baseTransform.d;
				if (bottom <= 0)
					continue;

				if (bottom > plotHeight)
					break;

				String value = String.format("%d", i);
				int valueWidth = (int) paint.measureText(value);
				canvas.drawText(value, yLabelWidth - valueWidth - 15, (float) (8 + bottom), paint);
				canvas.drawLine(yLabelWidth - 10, (float) bottom, yLabelWidth, (float) bottom, paint);
			}

			long left, right;
			long index = 0;
			int scale = 0;
			int scaleIndex = 0;

			// This is the visible x range in data units. The extra 2 keeps a tick at the right
			// edge that is only partly in view.
			left = -(long)(baseTransform.e / baseTransform.a);
			right = left + (long)((countX - yLabelWidth) / baseTransform.a) + 2;

			if (!dateScale) {
				// Plain x ticks reuse the y step list, with a wider 58 px minimum spacing.
				for (int j = 0, k = stepsY.length; j < k; j++) {
					index = stepsY[j];
					if (58 < (baseTransform.a * index))
						break;
				}
			} else {
				int [] stepsX = new int [] {
						             1,      5,     10,     15,
						            20,     30,     60,    300,
						           600,    900,   1200,   1800, 
						          3600,   7200,  10800,  21600,
						         43200,  86400, 432000, 864000,
						       1296000, 2678400, 8035200, 16070400,
						      31536000, 63072000, 157680000, 315360000
				};

				int [] magnitudes = new int [] {
						   1,   1,   1,   1,
						   1,   1,   2,   2,
						   2,   2,   2,   2,
						   3,   3,   3,   3,
						   3,   4,   5,   5,
						   5,   6,   7,   7,
						   8,   8,   8,   8
				};

				// The date step is the first entry, in seconds, whose pixel width exceeds 90; the
				// paired magnitude picks the label pattern as patterns[scale - 1]. With 0.01 px
				// per second, 3600 gives 36 px and 7200 gives 72 px, so 10800 (108 px) is chosen.
				// Its magnitude is 3, which selects the day and hour pattern.
				for (int j = 0, k = stepsX.length; j < k; j++) {
					index = stepsX[j];
					// scale is read before the break and scaleIndex only grows when the loop
					// continues, so both always describe the chosen step.
					scale = magnitudes[scaleIndex];
					if (90 < (baseTransform.a * index))
						break;
					scaleIndex++;
				}
			}

			int tickTop = height - getPaddingBottom() - axisHeight;
			// Labels never start before x = 0.
			if (left < 0) left = 0;
			if (!dateScale) {
				for (long i = (left / index) * index; i < right; i += index) {
					String value = String.format("%d", i);
					int valueWidth = (int) paint.measureText(value);
					// Ticks that fall inside the y label column are skipped.
					double x = i * baseTransform.a + (yLabelWidth + baseTransform.e);
					if (x < yLabelWidth)
						continue;
					canvas.drawText(value, (float) (x - valueWidth / 2), tickTop + 5 + 20, paint);
					canvas.drawLine((float) x, tickTop, (float) x, tickTop + 5, paint);
				}
			} else {
				// offset of nine hours
				Date date = new Date((left - 32400) * 1000);
				SimpleDateFormat sdf;

				String [] patterns = new String [] {
						"mm'分'ss'秒'", "HH'時'mm'分'", "dd'日'HH'時'", "dd'日'",
						"MM'月'dd'日'", "yy'年'MM'月'", "yy'年'MM'月'", "yy'年'"
				};

				if (selectionMode == 0) {
					sdf = new SimpleDateFormat("yy'年'MM'月'dd'日'HH'時'mm'分'ss'秒'", Locale.JAPAN);
					String value = sdf.format(date);
					canvas.drawText(value, yLabelWidth + 10, 21, paint);
				}

				long i;
				// Up to magnitude 4 the first tick is a multiple of the step. Magnitudes 5 and 6
				// start at the first of the month, and 7 and above at the first of the year. The
				// deprecated Date setters used here work in the default time zone.
				if (scale <= 4) {
					i = (left / index) * index;
				} else if (scale <= 6) {
					date.setDate(1);
					date.setHours(0);
					date.setMinutes(0);
					date.setSeconds(0);
					i = date.getTime() / 1000;
				} else {
					date.setMonth(0);
					date.setDate(1);
					date.setHours(0);
					date.setMinutes(0);
					date.setSeconds(0);
					i = date.getTime() / 1000;
				}
				date.setTime(i * 1000);
				// scale is at least 1 here, because every magnitude is 1 or more.
				sdf = new SimpleDateFormat(patterns[scale - 1], Locale.JAPAN);
				while (i < right) {
					String value = sdf.format(date);
					int valueWidth = (int) paint.measureText(value);
					double x = yLabelWidth + (int) (baseTransform.e + i * baseTransform.a);
					if (x >= yLabelWidth) {
						canvas.drawText(value, (float) (x - valueWidth / 2), tickTop + 5 + 20, paint);
						canvas.drawLine((float) x, tickTop, (float) x, tickTop + 5, paint);
					}

					i += index;
					date.setTime(i * 1000);

					// Month and longer steps add a fixed number of seconds, so each new tick is
					// snapped back to a month start. From scaleIndex 21 (31 days and up) the day
					// is forced to 1. For scaleIndex 18 to 20 (5, 10 or 15 days), a tick landing
					// after day 26 or before day 5 is moved two days on and then set to day 1.
					// With 15-day steps this gives days 1, 16, 1, 16 in each month.
					if (scale >= 5) {
						if (scaleIndex >= 21)
							date.setDate(1);
						else if (scaleIndex >= 18) {
							if (date.getDate() > 26 || date.getDate() < 5) {
								date.setTime((i + 60 * 60 * 24 * 2) * 1000);
								date.setDate(1);
							}
						}
						i = date.getTime() / 1000;
					}
				}
			}

			paint.setStrokeWidth(0.9f);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(plotLeft, topMargin, plotLeft + plotWidth, topMargin + plotHeight, paint);

			canvas.clipRect(plotLeft, topMargin, plotLeft + plotWidth, topMargin + plotHeight);

			paint.setStrokeWidth(3);

			// allLeftOfView stays true only if no later point reaches the plot area. empty means
			// no segment was drawn, and noPoints means no series had any point. The jump button
			// appears when data exists but nothing is visible.
			boolean allLeftOfView = true;
			boolean empty = true;
			boolean noPoints = true;
			double prevX = 0, prevY = 0;

			for (DataSeries s : series) {
				paint.setColor(s.getColor());
				boolean first = true;
				for (Map.Entry<Integer, Float> e : s.getPoints().entrySet()) {
					// y = f - value*d, so larger values are drawn higher on screen.
					double endY = baseTransform.f + -e.getValue() * baseTransform.d;
					// x is truncated to whole pixels before the label column offset is added.
					double endX = (int) (e.getKey() * baseTransform.a + baseTransform.e) + yLabelWidth;

					if (!first) {
						if (endX < yLabelWidth) {
							prevX = endX;
							prevY = endY;
							continue;
						}
						allLeftOfView = false;
						// Once the previous point lies past the view width, the rest of this
						// series is skipped.
						if (prevX > width) {
							prevX = endX;
							prevY = endY;
							break;
						}
						canvas.drawLine((float) prevX, (float) prevY, (float) endX, (float) endY, paint);
						empty = false;
					}

					noPoints = false;
					first = false;

					prevX = endX;
					prevY = endY;
				}
			}

			boolean showJumpButton = !noPoints && empty;
			int buttonMargin = 30;

			// The x positions of slots 3 to 5 depend on the measured width of the label before
			// them, so the slots must be laid out in this order. Returning here keeps the jump
			// button from being drawn over selection mode.
			if (selectionMode > 0) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.BLACK);
				paint.setTextSize(25);
				int buttonWidth = 0;
				String text;
				buttonX[0] = yLabelWidth + getPaddingLeft() + buttonMargin;
				buttonId[0] = 1;

				buttonX[1] = width - getPaddingRight() - buttonMargin;
				buttonId[1] = 2;

				buttonX[2] = yLabelWidth + getPaddingLeft() + buttonMargin * 3;
				buttonId[2] = 3;
				text = "Y軸スケール固定" + (lockScaleY ? "しない" : "する");
				buttonWidth = (int) paint.measureText(text);
				canvas.drawText(text, buttonX[2] + buttonRadius + 5, 12 + buttonRadius, paint);
				buttonWidth += buttonX[2] + buttonRadius + 5;

				buttonX[3] = buttonWidth + 10 + buttonRadius / 2;
				buttonId[3] = 4;
				text = "全体表示";
				buttonWidth = (int) paint.measureText(text);
				canvas.drawText(text, buttonX[3] + buttonRadius + 5, 12 + buttonRadius, paint);
				buttonWidth += buttonX[3] + buttonRadius + 5;

				buttonX[4] = buttonWidth + 10 + buttonRadius / 2;
				buttonId[4] = 5;
				text = "X軸移動制限" + (lockXAxis ? "しない" : "する");
				buttonWidth = (int) paint.measureText(text);
				canvas.drawText(text, buttonX[4] + buttonRadius + 5, 12 + buttonRadius, paint);

				paint.setColor(Color.argb(128, 100, 100, 100));
				for (int i = 0; i < 5; i++)
					canvas.drawCircle(buttonX[i], buttonRadius + 5, buttonRadius, paint);
				return;
			}

			if (showJumpButton) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.BLACK);
				paint.setTextSize(25);
				int textWidth;
				String text;

				if (allLeftOfView) {
					dragDirection = -1;
					buttonX[0] = yLabelWidth + getPaddingLeft() + buttonMargin;
					buttonId[0] = 1;
					text = "先頭へ移動";
					canvas.drawText(text, buttonX[0] + buttonRadius + 5, 12 + buttonRadius, paint);
				} else {
					dragDirection = 1;
					buttonX[0] = width - getPaddingRight() - buttonMargin;
					buttonId[0] = 2;
					text = "末尾へ移動";
					textWidth = (int) paint.measureText(text);
					canvas.drawText(text, buttonX[0] - buttonRadius - 5 - textWidth, 12 + buttonRadius, paint);
				}
				buttonX[1] = 0;

				paint.setColor(Color.argb(128, 100, 100, 100));
				canvas.drawCircle(buttonX[0], buttonRadius + 5, buttonRadius, paint);
			} else {
				dragDirection = 0;
				buttonX[0] = 0;
			}
		}
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		// These values stay 0 until the first layout, which the fitting code checks for.
		width = w;
		height = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// Without pinch, events take the default path and no settling happens.
		if (!enablePinch)
			return super.onTouchEvent(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
			// Only when the x axis is locked and no fling is running: the view is pulled back so x
			// stays within minX to maxX and y within 0 to the scaled range. The movement is then
			// animated through settleRunnable.
			if (lockXAxis && flinger.isFinished()) {
				removeCallbacks(settleRunnable);
				int countX = width - getPaddingLeft() - getPaddingRight() - yLabelWidth;
				int countY = height - getPaddingTop() - getPaddingBottom() - axisHeight;
				int offsetX = 0, offsetY = 0;
				if (-viewTransform.e < viewTransform.a * series.getMinX())
					offsetX = (int) (viewTransform.a * series.getMinX() + viewTransform.e);
				else if (-viewTransform.e > viewTransform.a * series.getMaxX() - countX)
					offsetX = (int) (viewTransform.a * series.getMaxX() - countX - -viewTransform.e);
				if (viewTransform.f < (int)-(series.getRangeY() * viewTransform.d - countY))
					offsetY = (int) ((int)-(series.getRangeY() * viewTransform.d - countY) - viewTransform.f);
				else if (viewTransform.f > 0)
					offsetY = (int)(0 - viewTransform.f);
				if (offsetX != 0 || offsetY != 0) {
					flinger.startSettle(-viewTransform.e, viewTransform.f, offsetX, offsetY);
					invalidate();
					post(settleRunnable);
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public final void requestLayout() {
		// The flag is cleared before the reload so that a layout request raised during setSource
		// does not start the reload again.
		if (needsRefresh) {
			needsRefresh = false;
			setSource(fileSource);
			needsRefresh = false;
		}
		super.requestLayout();
	}
}

/*
 * Shows one image inside an ImageView, either a drawable (bitmap or nine-patch) or a vector
 * Picture decoded from an SVG file in app-private storage, and places it through a single matrix
 * that sets its scale and offset. Properties arrive as string key/value pairs through setValue and
 * are read back through getValue. Changing the file marks layoutPending, so the next requestLayout
 * calls setSource. setSource asks the activity's command object for the drawable and passes it to
 * addItem, which swaps the image and calls updateScale to rebuild the matrix that draw uses. With
 * pinch enabled, touch events pan and zoom that same matrix. busyFlag keeps draw and addItem from
 * touching the image fields at the same time.
 */
package draretec.pgsmonitor.Objects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

import draretec.pgsmonitor.ItemSource;
import draretec.pgsmonitor.PGSCommand;
import draretec.pgsmonitor.PGSLayoutHelper;
import draretec.pgsmonitor.PGSMonitorActivity;
import draretec.pgsmonitor.PGSSize;
import draretec.pgsmonitor.PGSSource;
import draretec.pgsmonitor.R;
import draretec.pgsmonitor.ViewBuilder;
import draretec.pgsmonitor.picture.DecodedPicture;
import draretec.pgsmonitor.picture.PictureDecoder;
import draretec.pgsmonitor.picture.PictureParseException;

/**
 * Every constructor and most methods cast the context to PGSMonitorActivity, so the view must be
 * created with that activity.
 */
public class PGSPicture extends ImageView implements Parcelable, ItemSource {
	String	logTag = "PGSPicture";
	public PGSSource fileSource;

	/**
	 * Holds the layout code after the popup offset has been taken off. PGSLayoutHelper uses it to
	 * build the layout params.
	 */
	private int layoutType;			// 表示タイプ
	private boolean popup=false;		// 表示タイプの選択肢(true:ポップアップ)
	private PGSSize widthSpec, heightSpec;	// 指定：幅、高さ
	private float weight;			// 指定：重み
	private Context context;

	// ＜ピンチジェスチャー：計算用
	private boolean layoutPending = false;
	/**
	 * Size of the view from the last onSizeChanged, or the parent's size as a fallback in
	 * onMeasure; updateScale and draw both take the content area from it.
	 */
	private int viewWidth = 0;
	private int viewHeight = 0;
	/**
	 * Current scale factors. updateScale sets them, the end of a pinch multiplies them, and the
	 * ScaleX/ScaleY keys overwrite them.
	 */
	private float scaleX, scaleY;
	/**
	 * Finger spacing now divided by the spacing when the pinch began; it goes back to 1 when the
	 * pinch ends.
	 */
	private float pinchScale = 1;
	private boolean pinchEnabled = false;
	/**
	 * The image-space point that lay under the first finger when the pinch began, found through
	 * the inverse matrix.
	 */
	private PointF pinchCenter = new PointF();	
	private PointF dragStart = new PointF();
	private float pinchDistance = 0;
	/**
	 * Copy of matrix taken when a drag starts; each move applies the whole offset to this copy.
	 */
	private Matrix savedMatrix = new Matrix();
	private Matrix tempMatrix = new Matrix();
	private float[]	touchPoints = new float[2];
	/**
	 * Bit flags: bit 1 means a drag is active, bit 2 means a pinch is active.
	 */
	private int	touchMode = 0;
	/**
	 * 0 means free, 1 means draw is reading the images, 2 means addItem is replacing them; each
	 * side waits for 0 before it sets its own value.
	 */
	private int busyFlag = 0;
	private int intrinsicWidth,intrinsicHeight;
	/**
	 * If both images are set, draw uses pictureImage; the SVG and drawable branches of addItem
	 * each clear the other field.
	 */
	private volatile Drawable drawableImage = null;
	private volatile Picture pictureImage = null;
	/**
	 * Maps image coordinates into the content area, holding both scale and offset.
	 */
	private Matrix matrix;	
	/**
	 * 0 to 4 stand for SCALE_100PER, SCALE_WIDTH, SCALE_HEIGHT, SCALE_AUTO and SCALE_JUST,
	 * matching the names in setValue; the constructor sets 3.
	 */
	private int scaleType;
	private boolean enableCache = true;
	/**
	 * When true, loads pass the "THUMBNAIL" option and cache keys get the "-thumb-:" prefix.
	 */
	private boolean thumbnail = false;
	/**
	 * Expected as two view tags joined by a comma; addItem re-measures the second view within the
	 * first one's size.
	 */
	private String inListName = null;

	/**
	 * Distance between the first two pointers, so the event must hold at least two; points (0,0)
	 * and (30,40) give 50.
	 */
	private static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Gets the image size first: the drawable's intrinsic size times the command's global scale,
	 * or the Picture's recorded size with no global scale. It then turns the content area into
	 * factors for the current mode. For example, a 300x200 content area and a 100x100 image give
	 * sx=3 and sy=2; SCALE_AUTO picks 2, and the minimum and maximum sizes become 200x200.
	 */
	private void updateScale(){
		float globalImageScale = ((PGSMonitorActivity)context).command.getScale();
		if(drawableImage != null){
			intrinsicWidth = (int) (drawableImage.getIntrinsicWidth() * globalImageScale );
			intrinsicHeight = (int) (drawableImage.getIntrinsicHeight() * globalImageScale );
		}
		else if(pictureImage != null){
			intrinsicWidth = pictureImage.getWidth();
			intrinsicHeight = pictureImage.getHeight();
		}
		// With no known image size, the matrix and size limits stay as they were.
		if(intrinsicWidth<=0 || intrinsicHeight<=0)
			return;

		// Content area is the view size minus padding, held at 0 or above so the factors are never
		// negative.
		int pw = viewWidth - getPaddingLeft() - getPaddingRight();
		if (pw < 0) pw = 0;
		int ph = viewHeight - getPaddingTop() - getPaddingBottom();
		if (ph < 0) ph = 0;
		float sx = (float) pw / (float) intrinsicWidth;
		float sy = (float) ph / (float) intrinsicHeight;

		switch (scaleType) {
		case 0:  // SCALE_100PER
			scaleX = 1; scaleY = 1;
			break;
		case 1:  // SCALE_WIDTH
			scaleX = scaleY = sx;
			break;
		case 2:  // SCALE_HEIGHT
			scaleX = scaleY = sy;
			break;
		case 3:  // SCALE_AUTO
			// If the width ratio is 0 because the view has no width yet, the height ratio is used
			// so the scale doesn't fall to zero.
			scaleX = scaleY = (sx==0) ? sy : Math.min(sx, sy);
			break;
		case 4:  // SCALE_JUST
			scaleX = sx; scaleY = sy;
			break;				
		}		
		// Any mode that ends with a zero factor, such as an unsized view, falls back to whichever
		// ratio is nonzero, and to 1 if both are zero. A scaleType outside 0 to 4 leaves the
		// previous factors in place.
		if(scaleX==0 || scaleY==0){
			if(sx!=0){
				scaleX=sx;	scaleY=sx;
			}else if(sy!=0){
				scaleX=sy;	scaleY=sy;
			}else{
				scaleX=1;	scaleY=1;
			}
		}
		
		// setScale replaces the whole matrix, so any offset from a drag, a pinch or the
		// OffsetX/OffsetY keys is lost here.
		matrix.setScale(scaleX, scaleY);
		
		// The minimum and maximum size are both pinned to the scaled image size, so layout sizes
		// the view to the image.
		setMinimumWidth((int) (intrinsicWidth * scaleX));
		setMinimumHeight((int) (intrinsicHeight * scaleY));		
		setMaxWidth((int) (intrinsicWidth * scaleX));
		setMaxHeight((int) (intrinsicHeight * scaleY));		
		
		// Goes through the override below, which also runs a deferred setSource when layoutPending
		// is set.
		requestLayout();
	}
	
	public PGSPicture(Context context, int layoutType, String tag, PGSSize aWidth, PGSSize aHeight, float aWeight) {
		super(context);

		// A type code of 100 or more marks a popup and has 100 taken off, so 102 is stored and laid
		// out as type 2 with popup set.
		if(layoutType>=100){
			layoutType-=100;
			popup = true;
		}
		this.context = context;

		this.layoutType = layoutType;
		widthSpec = aWidth;
		heightSpec = aHeight;
		weight = aWeight;
		matrix = new Matrix();
		scaleType = 3;
		
		// Starts with an empty source tied to the command object; setSource or the File keys fill
		// it in later.
		fileSource = new PGSSource(((PGSMonitorActivity)context).command);
		// A null tag is replaced by a generated name from the command object, so every instance
		// has a name.
		if(tag==null)
			tag=((PGSMonitorActivity)context).command.nextName();
		this.setTag(tag);
		pinchEnabled = false;
		
		// Layout params are applied only when the helper returns some for this layout code.
		ViewGroup.LayoutParams llParam = PGSLayoutHelper.createLayoutParams(layoutType,widthSpec, heightSpec, weight);
		if(llParam!=null)
				setLayoutParams(llParam);
	}

	/**
	 * Reads fields in the same order writeToParcel writes them; Java evaluates the arguments left
	 * to right, which keeps that order. The type code still includes the popup offset, which the
	 * main constructor removes.
	 */
	public	PGSPicture(Context context,Parcel in){
		this(context,in.readInt(),in.readString()
			,new PGSSize(((PGSMonitorActivity)context).command,in)
			,new PGSSize(((PGSMonitorActivity)context).command,in),in.readFloat());
		// Loading starts here, before scaleType and the pinch flag are read back, so scaling
		// during this first load uses the default mode 3.
		this.setSource(new PGSSource(((PGSMonitorActivity)context).command,in));

		scaleType = in.readInt();
		pinchEnabled = (in.readInt() == 1);

	}
	
	@SuppressLint("FloatMath")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		if(pinchEnabled == true){
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				//	タッチやドラッグの対処
				if(touchMode ==0 && event.getPointerCount()==1){
					touchMode |= 1;
					dragStart.x = event.getX();
					dragStart.y = event.getY();
					savedMatrix.set(matrix);
					break;
				}		
				//	ピンチの対処
				if (event.getPointerCount() >= 2) {
					pinchDistance = spacing(event);
					if (pinchDistance > 10f) {
						touchMode |= 2;
						touchPoints[0] = event.getX();
						touchPoints[1] = event.getY();
						tempMatrix.reset();
						// Inverting the matrix maps the first finger's screen point back into
						// image coordinates.
						matrix.invert(tempMatrix);
						tempMatrix.mapPoints(touchPoints);
						pinchCenter.x = touchPoints[0];
						pinchCenter.y =touchPoints[1];
					}
				}
				break;
			// Lifting the last finger clears only the drag bit; a pinch ends in ACTION_POINTER_UP.
			case MotionEvent.ACTION_UP:
				if((touchMode & 1) == 1){
					touchMode &= ~1;
					Log.v("PG@picture", String.format("Drag end "));
				}
				break;
			case MotionEvent.ACTION_MOVE:
				//	ピンチの対処
				if((touchMode & 2) == 2) {
					// 拡大縮小を計算
					pinchScale = spacing(event) / pinchDistance;
					tempMatrix.reset();
					tempMatrix.setTranslate(-pinchCenter.x, -pinchCenter.y);
					tempMatrix.postScale(scaleX*pinchScale,scaleY*pinchScale);
					tempMatrix.postTranslate( event.getX(), event.getY());
					// 移動を計算用を再設定
					dragStart.x = event.getX();
					dragStart.y = event.getY();
					matrix.set(tempMatrix);
					// 再描画を要求
					invalidate();
					break;
				}
				//	タッチやドラッグの対処
				if((touchMode & 1) == 1) {
					// Each move adds the total offset since the drag began to the saved matrix, so
					// small steps don't build up errors.
					tempMatrix.set(savedMatrix);
					tempMatrix.postTranslate( event.getX() - dragStart.x, event.getY() - dragStart.y);
					matrix.set(tempMatrix);
					invalidate();
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Ending a pinch folds pinchScale into scaleX/scaleY so the next pinch starts from
				// the zoomed scale. Setting touchMode to 0 also clears the drag bit.
				if((touchMode & 2) == 2){
					touchMode &= ~2;
					if((touchMode &1 ) == 1){
						savedMatrix.set(matrix);
					}
					scaleX *= pinchScale;	scaleY *= pinchScale; pinchScale = 1;
					Log.v("PG@picture", String.format("Pintch end "));
					tempMatrix.reset();
					touchMode = 0;
				}
				break;
			}
			
		}else{
			result = super.onTouchEvent(event);
		}
	    return result;
	}
	
	//	＜パーシャル・クラスのオーバーライド＞

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Records the new size and rebuilds the scale. If the image size is known, ImageView is
		// handed the scaled image size in place of the view size.
		viewWidth = w;
		viewHeight = h;
		updateScale();
		if(intrinsicWidth>0 && intrinsicHeight>0 ){
			w =  (int)(intrinsicWidth*scaleX);
			h =  (int)(intrinsicHeight*scaleY);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The result of super is kept unless an image is loaded and its size is known.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if( drawableImage != null || pictureImage != null){
			int	width = 0;
			int	height = 0;
			if(intrinsicWidth>0 && intrinsicHeight>0 ){	
				if(scaleX>0 && scaleY>0){
					// Desired size is the scaled image plus padding; a 100x50 image at scale 2
					// with 4 px padding on every side gives 208x108 before resolveSize.
					width = (int)(intrinsicWidth * scaleX + getPaddingLeft() + getPaddingRight());
					height = (int)(intrinsicHeight * scaleY  + getPaddingTop()  + getPaddingBottom());
				}else{
					// With non-positive factors and an unsized view, the parent's current size is
					// taken as the view size and the scale is worked out again.
					if(getParent()!= null && (viewWidth == 0 || viewHeight == 0)){
						viewWidth = ((View)getParent()).getWidth();
						viewHeight = ((View)getParent()).getHeight();
						updateScale();
						width = (int)(intrinsicWidth * scaleX + getPaddingLeft() + getPaddingRight());
						height = (int)(intrinsicHeight * scaleY  + getPaddingTop()  + getPaddingBottom());
					}
					// If that still gives nothing, the unscaled image size plus padding is used.
					if(width == 0|| height == 0){
						width = intrinsicWidth + getPaddingLeft() + getPaddingRight();
						height = intrinsicHeight  + getPaddingTop()  + getPaddingBottom();	
					}
				}
				// resolveSize limits the wish to the parent's constraint, e.g. an AT_MOST of 150
				// turns 208 into 150.
				height = resolveSize(height, heightMeasureSpec);
				width = resolveSize(width, widthMeasureSpec);
				setMeasuredDimension(width,height);
			}
		}
	}
	
	
	//	＜インターフェースの実装：ItemSource＞
	@Override
	public final int getTypeCode() {
		return 16;
	}
	@Override
	public final int setValue(String key, String value) {
		// Returns 0 for unknown keys, for values that fail to parse as numbers, and where a branch
		// sets 0; returns 2 when the image source changed; other branches keep the starting value
		// 1.
		int result = 1;
		try{
			if(key.compareTo("Name")==0){
				setTag(value);
				result= 0;
			}else  if(key.compareTo("Alias")==0){
				setTag(R.integer.TAGOBJ_ALIAS,value);
				result= 0;
			}else  if(key.compareTo("Type")==0){
				result= 0;
			}else  if(key.compareTo("Width")==0){
				widthSpec.parseSize(value);
				// Needs layout params to be present already; the new width is applied at the next
				// layout pass.
				getLayoutParams().width = widthSpec.getHorizontal();
			}else  if(key.compareTo("Height")==0){
				heightSpec.parseSize(value);
				getLayoutParams().height = heightSpec.getVertical();
			}else  if(key.compareTo("Weight")==0){
				// Weight is applied only under LinearLayout params; under any other params it is
				// ignored and 0 is returned.
				if(getLayoutParams() instanceof LinearLayout.LayoutParams){
					weight =  Float.parseFloat(value);
					((LinearLayout.LayoutParams)getLayoutParams()).weight = weight ;
				}else   result= 0;
			}else  if(key.compareTo("Padding")==0){
				((PGSMonitorActivity)context).command.applyPadding(this,value);
				result= 0;
			}else  if(key.compareTo("Margin")==0){
				((PGSMonitorActivity)context).command.applyMargins(this,value);
				result= 0;
			}else  if(key.compareTo("BGColor")==0){
				PGSCommand.applyBackgroundColor(this,value);
			}else  if(key.compareTo("Hide")==0){
				// Hide uses INVISIBLE, so the view keeps its space in the layout.
				setVisibility(Boolean.parseBoolean(value)?View.INVISIBLE:View.VISIBLE);
				result= 0;
			}else  if(key.compareTo("Disable")==0){
				setEnabled(!Boolean.parseBoolean(value));
				result= 0;
			}else  if(key.compareTo("InList")==0){
				inListName = value;
				result= 0;
			}else  if(key.compareTo("Clickable")==0){
				setClickable(Boolean.parseBoolean(value));
				result= 0;
			}else  if(key.compareTo("EnablePinch")==0){
				// Only a case-insensitive "true" turns pinch on; any other text turns it off.
				pinchEnabled =  ( 0 ==  value.compareToIgnoreCase("true"))?true:false;
			}else  if(key.compareTo("EnableCache")==0){
				enableCache =  ( 0 ==  value.compareToIgnoreCase("true"))?true:false;
				result= 0;
			}else  if(key.compareTo("Thumbnail")==0){
				thumbnail =  ( 0 ==  value.compareToIgnoreCase("true"))?true:false;
				result= 0;
			}else  if(key.compareTo("File")==0||key.compareTo("Value")==0){
				if(fileSource.getFile(0) != value){
					fileSource.setFile(0,value );
					// Setting layoutPending makes the next requestLayout reload the image through
					// setSource.
					layoutPending =true;
					result= 2;
				}else
					result= 0;
			}else  if(key.compareTo("FilePath")==0){
				if(fileSource.getUri() != value){
					try {
						// If setUri throws NumberFormatException, 0 is returned and no reload is
						// marked.
						fileSource.setUri(value);
						layoutPending =true;
						result= 2;
					} catch (NumberFormatException e) {
						result= 0;
					}
				}else
					result= 0;
			}else  if(key.compareTo("FileSource")==0){
				if(fileSource.getTypeName() != value){
					fileSource.parseType(value);
					layoutPending =true;
					result= 2;
				}else
					result= 0;
			}else  if(key.compareTo("OnClick")==0){
				setTag(R.integer.TAGOBJ_ONCLICK,value);
				result= 0;
			}else  if(key.compareTo("OffsetX")==0){
				// Matrix.getValues fills a row-major 3x3 array: index 2 is the x offset, 5 the y
				// offset, 0 the x scale and 4 the y scale. An unchanged value returns 0. The next
				// updateScale overwrites all four.
				float[] values = new float[9];
				float temp = Float.parseFloat(value);
				matrix.getValues(values);
				if(values[2]!= temp){
					values[2] = temp;
					matrix.setValues(values );
				}else
					result=0;
			}else  if(key.compareTo("OffsetY")==0){
				float[] values = new float[9];
				float temp = Float.parseFloat(value);
				matrix.getValues(values);
				if(values[5]!=temp ){
					values[5] = temp;
					matrix.setValues(values );
				}else
					result=0;
			}else  if(key.compareTo("ScaleX")==0){
				float[] values = new float[9];
				float temp = Float.parseFloat(value);
				matrix.getValues(values);
				if(values[0]!=temp ){
					values[0] = temp;
					// Keeps scaleX in step with the matrix so a later pinch multiplies from this
					// value.
					scaleX = temp;
					matrix.setValues(values );
				}else
					result=0;
			}else  if(key.compareTo("ScaleY")==0){
				float[] values = new float[9];
				float temp = Float.parseFloat(value);
				matrix.getValues(values);
				if(values[4]!=temp  ){
					values[4] = temp;
					scaleY = temp;
					matrix.setValues(values );
				}else
					result=0;
			}else  if(key.compareTo("ScaleType")==0){
				// An unknown mode name leaves scaleType unchanged. The new mode takes effect only
				// at the next updateScale.
				if(value.compareTo("SCALE_100PER") == 0) scaleType = 0;
				else if(value.compareTo("SCALE_WIDTH") == 0) scaleType = 1;
				else if(value.compareTo("SCALE_HEIGHT") == 0) scaleType = 2;
				else if(value.compareTo("SCALE_AUTO") == 0) scaleType = 3;
				else if(value.compareTo("SCALE_JUST") == 0) scaleType = 4;
			}else{
				result = 0;
			}
		}
		catch (NumberFormatException e) {
			result = 0;
		}
		return result;
	}

	@Override
	public final String getValue(String key) {
		// Unknown keys return null.
		String result = null;
		if(key.compareTo("Popup")==0){
			result = ((popup )?"true":"false");
		}else  if(key.compareTo("KeyList")==0){
			result = "NotifyList,Name,Alias,Type,Value,Width,Height,Weight,Padding,Margin,Hide,Disable,BGColor";
			result += ",Clickable,OnClick,InList";
			result += ",File,FileSource,FilePath";
			result += ",EnablePinch,ScaleType,EnableCache,Thumbnail,ScaleX,ScaleY,OffsetX,OffsetY";
		}else  if(key.compareTo("Name")==0){
			result = (String) getTag();
		}else  if(key.compareTo("Alias")==0){
			result = (String) getTag(R.integer.TAGOBJ_ALIAS);
		}else  if(key.compareTo("Type")==0){
			result = "PICTURE";
		}else  if(key.compareTo("Width")==0){
			result = Integer.toString(getLayoutParams().width);
		}else  if(key.compareTo("Height")==0){
			result = Integer.toString(getLayoutParams().height);
		}else  if(key.compareTo("Weight")==0){
			result = Float.toString(weight);
		}else  if(key.compareTo("Padding")==0){
			result = String.format("%d,%d,%d,%d",getPaddingLeft(),getPaddingTop(),getPaddingRight(),getPaddingBottom());
		}else  if(key.compareTo("Margin")==0){
			// Needs margin-capable layout params, or the cast throws.
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
			result = String.format("%d,%d,%d,%d",lp.leftMargin,lp.topMargin,lp.rightMargin,lp.bottomMargin);
		}else  if(key.compareTo("Hide")==0){
			// isShown is also false when an ancestor is hidden or the view is detached, so Hide
			// can read true without setValue ever setting it.
			result = Boolean.toString(!isShown());
		}else  if(key.compareTo("Disable")==0){
			result = Boolean.toString(!isEnabled());
		}else  if(key.compareTo("BGColor")==0){
			result = ViewBuilder.backgroundColorName(this);
		}else  if(key.compareTo("InList")==0){
			result = (inListName!=null)?inListName:"";
		}else  if(key.compareTo("Clickable")==0){
			result = Boolean.toString(isClickable());
		}else  if(key.compareTo("EnablePinch")==0){
			result = (pinchEnabled+"");
		}else  if(key.compareTo("EnableCache")==0){
			result = enableCache?"true":"false";
		}else  if(key.compareTo("Thumbnail")==0){
			result = thumbnail?"true":"false";
		}else  if(key.compareTo("File")==0||key.compareTo("Value")==0){
			result = fileSource.getFile(0);
		}else  if(key.compareTo("FilePath")==0){
			result = fileSource.getUri();
		}else  if(key.compareTo("FileSource")==0){
			// The source type is used as an index into these four names.
			final String[] tempTypeName  = {"BUILTIN","STATION","STORAGE","URI"};
			result =  tempTypeName[fileSource.getType()];
		}else  if(key.compareTo("OffsetX")==0){
			float[] values = new float[9];	
			matrix.getValues(values);
			result = String.format("%f", values[2]);
		}else  if(key.compareTo("OffsetY")==0){
			float[] values = new float[9];	
			matrix.getValues(values);
			result = String.format("%f", values[5]);
		}else  if(key.compareTo("ScaleX")==0){
			float[] values = new float[9];	
			matrix.getValues(values);
			// Reading the scale also copies the matrix value back into the field, so pinch and
			// getValue agree.
			scaleX = values[0];
			result = String.format("%f", scaleX);
		}else  if(key.compareTo("ScaleY")==0){
			float[] values = new float[9];	
			matrix.getValues(values);
			scaleY = values[4];
			result = String.format("%f", scaleY);
		}else  if(key.compareTo("OnClick")==0){
			result = (String) getTag(R.integer.TAGOBJ_ONCLICK);
		}
		// No branch above matches "ScaleType", so the result is still null until this switch;
		// modes outside 1 to 4 read as SCALE_100PER.
		if(key.compareTo("ScaleType")==0){
			switch(scaleType) {
			case 1:	result = "SCALE_WIDTH";	break;
			case 2:	result = "SCALE_HEIGHT";	break;
			case 3:	result = "SCALE_AUTO";	break;
			case 4:	result = "SCALE_JUST";	break;
			default:	result = "SCALE_100PER";	break;
			}
		}
		return result;	
	}

	@Override
	public final 	synchronized void addItem(String path,int aIndex,Drawable drawable) {
		if(drawable==null &&  aIndex <9){
			pendingName = path;
			// 同期を始める
			if (updateTask == null) {
				updateTask = new PictureUpdateRequest(this);
				handler.postDelayed(updateTask,100);
			}else{
				// 同期待ちを止める
				handler.removeCallbacks(updateTask);
				updateTask = null;
				Log.v(logTag,String.format("UpdateDrawableRequest:受け取りましたー！ %s",pendingName));
			}
		}
		// Indexes of 10 and above are reduced by 10, so 19 becomes 9 and 12 becomes 2.
		aIndex= (aIndex<10)?aIndex:(aIndex-10);
		// Index 9 decodes the current file straight from app-private storage as a Picture, using
		// the name exactly as stored. It sets the minimum size unscaled and doesn't call
		// updateScale.
		if(aIndex==9){
			InputStream is = null;
			try {
				String filePath = fileSource.getFile(0);
				is = context.openFileInput(filePath);
				DecodedPicture decodedPicture = PictureDecoder.decode(context,is);
				is.close();
				pictureImage = decodedPicture.getPicture();
				RectF vrect = decodedPicture.getBounds();
				RectF prect = decodedPicture.getContentBounds();
				
				// Size comes from the decoded bounds first, then the content bounds, then the
				// Picture's recorded size.
				if(vrect!=null){
					intrinsicWidth = (int) vrect.width();
					intrinsicHeight = (int) vrect.height();
				}else if(prect!=null){
					intrinsicWidth = (int) prect.width();
					intrinsicHeight = (int) prect.height();
				}else{
					intrinsicWidth = pictureImage.getWidth();
					intrinsicHeight = pictureImage.getHeight();
				}
				setMinimumWidth(intrinsicWidth);
				setMinimumHeight(intrinsicHeight);				
				invalidate();
			} catch (IOException | PictureParseException e) {
				pictureImage = null;
				Log.v( "picture" , e.getMessage() );
				if (is != null) try { is.close(); } catch (IOException ignored) { }
			}
		}else{
			// The extension is everything after the first dot, so "img.svg" gives "svg"; a name
			// that starts with a dot has no extension.
			String filePath = fileSource.getFile(0);
			String ext = "";
			int index = filePath.indexOf(".");
			if(index>0){
				ext = filePath.substring(index+1);
			}
			// 参照ＯＫまで待つ
			while(busyFlag != 0){
				
			}
			// Set only once draw has released the flag, so draw waits until both image fields and
			// the size have been replaced.
			busyFlag = 2;
			if(ext.compareToIgnoreCase("svg") == 0){
				InputStream is = null;
				try {
					// openFileInput does not accept path separators, so each "/" becomes "-@-";
					// "dir/a.svg" is opened as "dir-@-a.svg".
					filePath = filePath.replaceAll("/", "-@-");
					is = context.openFileInput(filePath);
					DecodedPicture decodedPicture = PictureDecoder.decode(context,is);
					is.close();
					drawableImage = null;
					pictureImage = decodedPicture.getPicture();
					RectF vrect = decodedPicture.getBounds();
					RectF prect = decodedPicture.getContentBounds();
					if(vrect!=null){
						intrinsicWidth = (int) vrect.width();
						intrinsicHeight = (int) vrect.height();
					}else if(prect!=null){
						intrinsicWidth = (int) prect.width();
						intrinsicHeight = (int) prect.height();
					}else{
						intrinsicWidth = pictureImage.getWidth();
						intrinsicHeight = pictureImage.getHeight();
					}
				} catch (IOException | PictureParseException e) {
					pictureImage = null;
					Log.v( "picture" , e.getMessage() );
					if (is != null) try { is.close(); } catch (IOException ignored) { }
				}
			}else if(drawable!=null){
				if (drawable instanceof BitmapDrawable) {
					// Only a BitmapDrawable updates the size here; updateScale reads the
					// drawable's own size again anyway.
					intrinsicWidth = ((BitmapDrawable)drawable).getBitmap().getWidth();
					intrinsicHeight = ((BitmapDrawable)drawable).getBitmap().getHeight();
				}
				pictureImage = null;
				drawableImage = drawable;
			}
			busyFlag = 0;
			// Runs after the flag is released, because updateScale calls requestLayout and needs
			// no lock on the images.
			updateScale();
			
			if(inListName != null){
				String param[] = inListName .split(",");
				if(param.length == 2){
					View infoView = ((PGSMonitorActivity)context).command.connection.findTaggedView(param[0]);
					View dummyView = ((PGSMonitorActivity)context).command.connection.findTaggedView(param[1]);
					if(infoView != null && dummyView != null){
						// Re-measures the second named view so it fits within the first one's
						// current size.
						dummyView.measure(MeasureSpec.makeMeasureSpec(infoView.getWidth(), MeasureSpec.AT_MOST),
								MeasureSpec.makeMeasureSpec(infoView.getHeight(),  MeasureSpec.AT_MOST));
					}
				}
			}
			invalidate();
		}
	}

	@Override
	public final void removeItem(String path) {
		// Clears the cache entry keyed by the current file name, with the thumbnail prefix when
		// set, the same key setSource clears.
		if(enableCache != true){               // キャッシュを破棄する
			String lPath = fileSource.getFile(0);
			if(thumbnail){
				lPath = "-thumb-:" + lPath;
			}
			((PGSMonitorActivity)context).command.connection.clearCacheEntry(lPath);
		}
	}
	@Override
	public final void setSource(PGSSource aFileSource) {
		// Does nothing while the source has no files. loadDrawablesWithOption fills drawableS and
		// sizeData as output arrays; a null drawable makes addItem schedule a retry.
		String redirectName = null;
		fileSource = aFileSource;
		if(fileSource.getFileCount() != 0){
			redirectName = aFileSource.getFile(0);
			String ext = "";
			int index = redirectName.indexOf(".");
			if(index > 0 )
				ext = redirectName.substring(index + 1);
			if(enableCache != true){				// キャッシュを破棄する
				String lPath = redirectName;
				if(thumbnail){
					lPath = "-thumb-:" + lPath;
				}
				((PGSMonitorActivity)context).command.connection.clearCacheEntry(lPath);
			}
			int sizeData[] = {0, 0};
			Drawable drawableS[] = {null};
			String name = (String) getTag();
			((PGSMonitorActivity)context).command.loadDrawablesWithOption(this.context,name, this, fileSource, drawableS, sizeData, thumbnail?"THUMBNAIL":null);
			this.addItem(aFileSource.getFile(0),0,drawableS[0]);
		}

	}
	
	@Override
	public final void clear() {
		// Puts the layout size back to the sizes from the specs and scrolls back to the origin.
		widthSpec.getHorizontal();
		heightSpec.getVertical();
		getLayoutParams().width = widthSpec.getHorizontal();
		getLayoutParams().height = heightSpec.getVertical();
		requestLayout();
		scrollTo(0,0);
	}
	
	//	＜インターフェースの実装：Parcelable＞
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The popup flag is folded back into the code as +100; the field order must match the
		// Parcel constructor.
		out.writeInt(layoutType + (popup ? 100 : 0));
		out.writeString((String) getTag());
		widthSpec.writeToParcel(out);
		heightSpec.writeToParcel(out);
		out.writeFloat(weight);
		fileSource.writeToParcel(out);
		out.writeInt(scaleType);
		out.writeInt(pinchEnabled?1:0);
	}
	
	public static final Parcelable.Creator CREATOR = new PGSPictureCreator();

	@Override
	public void draw(Canvas canvas) {
		// super.draw runs first, so ImageView's background and drawable are drawn before the image
		// drawn here.
		super.draw(canvas);
		// 参照ＯＫまで待つ
		while(busyFlag != 0){
			
		}
		// Marks the images as being read, so addItem waits until drawing is done.
		busyFlag = 1;
		int pl = getPaddingLeft();
		int pt = getPaddingTop();
		int pw = viewWidth - getPaddingLeft() - getPaddingRight();
		int ph = viewHeight - getPaddingTop() - getPaddingBottom();
		// Clips to the content area so a panned or zoomed image does not draw over the padding.
		canvas.clipRect(pl, pt, pl+pw, pt+ph );
		Bitmap bitmap;
		if(pictureImage != null){
			// The Picture is drawn into a new bitmap the size of the content area through the
			// matrix, then placed at the padding offset. Bitmap.createBitmap throws when either
			// size is 0 or less, as it is before the first layout.
			bitmap = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
			Canvas tcan = new Canvas(bitmap);
			tcan.setMatrix(matrix);
			pictureImage.draw(tcan);
			canvas.drawBitmap(bitmap,pl,pt, null);
		}else	if(drawableImage != null){
			if (drawableImage instanceof BitmapDrawable) {
				// Works on a copy so the padding shift doesn't build up in matrix across frames.
				tempMatrix.set(matrix);
				tempMatrix.postTranslate(pl, pt);
				canvas.drawBitmap(((BitmapDrawable)drawableImage).getBitmap(),tempMatrix, null);
			}else if (drawableImage instanceof NinePatchDrawable) {
				// A nine-patch ignores the matrix and is stretched across the content area.
				drawableImage.setBounds(pl, pt, pl+pw, pt+ph);
				drawableImage.draw(canvas);
			}
		} 
		busyFlag = 0;
	}
	/**
	 * layoutPending is cleared before setSource because setSource runs addItem, which runs
	 * updateScale and calls requestLayout again; clearing it first stops that call from loading
	 * the image a second time.
	 */
	@Override
	public void requestLayout() {
		if(layoutPending){
			layoutPending = false;
			setSource(fileSource);
		}
		super.requestLayout();
	}

	/**
	 * Bound to the Looper of the thread that builds the view, so delayed retries run on that
	 * thread.
	 */
	Handler handler = new Handler();
	/**
	 * Not null while a retry is scheduled; addItem uses it to choose between scheduling and
	 * cancelling.
	 */
	Runnable updateTask = null;

	int pendingCount = 0;
	/**
	 * File name that a delayed retry is waiting for.
	 */
	String pendingName;
	
	/**
	 * Clears the pending task first, so a later null result from addItem can schedule a new one.
	 */
	void tryUpdate() {
		updateTask = null;
		// If the source now names a different file, the wait is dropped without loading.
		if(fileSource!= null && pendingName.compareTo(fileSource.getFile(0))==0){
			Drawable drawableS[] = {null};
			int sizeData[] = {0,0};
			String name = (String) getTag();
			((PGSMonitorActivity)context).command.loadDrawablesWithOption(context,name,this, fileSource, drawableS,sizeData,thumbnail?"THUMBNAIL":null);
			// addItem runs only when the loader reports a positive width and height; otherwise
			// this retry ends here.
			if(sizeData[0]>0 && sizeData[1]>0)
				this.addItem(fileSource.getFile(0),0,drawableS[0]);
		}else{
			pendingName = null;
		}
	}

}

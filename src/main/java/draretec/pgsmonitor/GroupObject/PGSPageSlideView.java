/*
 * Shows one page at a time as a ViewFlipper and lets the user drag pages sideways, or slides them
 * on a "Page" attribute command; it is also written to and rebuilt from a Parcel and configured
 * through string key/value attributes. Each touch goes first to a GestureDetector: onScroll moves
 * the current page with the finger and keeps its neighbours laid out beside it, and onFling
 * records a direction that onTouchEvent reads on ACTION_UP. ACTION_UP then posts one of the
 * runnables, which moves the page a step every 20 ms and ends by calling showPage to make the
 * result the displayed child. These paths share currentView, prevView, nextView, slideDirection
 * and slideRunnable, which ACTION_DOWN sets up for each drag. pageTags keeps the page names in
 * order and drives the wrapping neighbour lookup and showStartPage.
 */
package draretec.pgsmonitor.GroupObject;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import draretec.pgsmonitor.ItemSource;
import draretec.pgsmonitor.PGSCommand;
import draretec.pgsmonitor.PGSLayoutHelper;
import draretec.pgsmonitor.PGSMonitorActivity;
import draretec.pgsmonitor.PGSSize;
import draretec.pgsmonitor.PGSSource;
import draretec.pgsmonitor.ViewBuilder;

@SuppressWarnings("rawtypes")
public class PGSPageSlideView extends ViewFlipper
implements Parcelable, GestureDetector.OnGestureListener, ItemSource {
	String logTag = "SlideView";

	private Context context;
	/**
	 * True when the view was built with a layout type of 99 or more; getValue reports it under the
	 * "Popup" key.
	 */
	private boolean popupMode = false;
	private int layoutType;
	private float weight;
	/**
	 * Size specs are kept so the layout params can be rebuilt when Width, Height or Weight change
	 * and the size restored by clear.
	 */
	private PGSSize widthSpec, heightSpec;
	private GestureDetector gestureDetector;
	/**
	 * Neighbour pages of currentView, found at touch down or by a Page command and laid out edge
	 * to edge beside it; with two pages both refer to the same view.
	 */
	View nextView, prevView;
	/**
	 * Page being dragged or slid; null means it is read again from the flipper's displayed child
	 * on the next touch or Page command, and showPage resets it to null.
	 */
	View currentView = null;
	private String startPage = null;
	/**
	 * Page names in page order, used for the wrapping neighbour lookup and for the start page;
	 * entries are cast to String.
	 */
	private ArrayList pageTags;
	/**
	 * Created on the thread that builds the view, so every slide step runs on that thread's
	 * looper.
	 */
	Handler handler = new Handler();
	/**
	 * Non-null while a slide is posted; a Page command is ignored while it is set, and ACTION_DOWN
	 * cancels it.
	 */
	Runnable slideRunnable = null;
	/**
	 * Set by onFling: 1 for a fling towards the next page, -1 towards the previous one, 0 for
	 * none; reset at each touch down and by showPage.
	 */
	private int slideDirection = 0;
	private boolean gestureEnabled = true;
	/**
	 * Comes from "Align" or the parcel; only values above 0 are applied as foreground gravity.
	 */
	private int gravity;

	public PGSPageSlideView(Context context, int layoutType, PGSSize width, PGSSize height, float weight) {
		super(context);
		
		// Layout types of 99 or more mark popup mode and carry an offset of 100, e.g. 102 gives
		// layout type 2 in popup mode.
		if (layoutType >= 99) {
			layoutType = layoutType - 100;
			popupMode = true;
		}

		this.context = context;
		this.layoutType = layoutType;
		this.widthSpec = width;
		this.heightSpec = height;
		this.weight = weight;
		gestureDetector = new GestureDetector(this);
		pageTags = new ArrayList();

		// When the helper returns null, the current layout params are left in place.
		ViewGroup.LayoutParams params = PGSLayoutHelper.createLayoutParams(layoutType, width, height, weight); 
		if (params != null)
			setLayoutParams(params);
	}

	// Parcelable interface.
	public PGSPageSlideView(Context context, Parcel in) {
		// Values are read in the order writeToParcel writes them: layout type, width spec, height
		// spec, weight, gravity, the four paddings, then the children. The context must be a
		// PGSMonitorActivity, because its command is passed to each size.
		this(context, in.readInt(), 
				new PGSSize(((PGSMonitorActivity) context).command, in.readInt(), in.readInt()),
				new PGSSize(((PGSMonitorActivity) context).command, in.readInt(), in.readInt()),
				in.readFloat());
		
		gravity = in.readInt();
		if (gravity > 0)
			setForegroundGravity(gravity);

		setPadding(in.readInt(), in.readInt(),
				in.readInt(), in.readInt());

		// Read children. readChildren names each page only after adding it, so the page order is
		// taken again once the pages have their names.
		PGSLayoutHelper.readChildren(this, in);
		pageTags.clear();
		for (int i = 0; i < getChildCount(); i++)
			pageTags.add(getChildAt(i).getTag());
	}
	public static final Parcelable.Creator CREATOR = new PageSlideViewCreator();

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The popup offset is put back, so a view read back from the parcel keeps popup mode.
		out.writeInt(layoutType + (popupMode ? 100 : 0));
		widthSpec.writeToParcel(out);
		heightSpec.writeToParcel(out);
		out.writeFloat(weight);
		out.writeInt(gravity);
		out.writeInt(getPaddingLeft());
		out.writeInt(getPaddingTop());
		out.writeInt(getPaddingRight());
		out.writeInt(getPaddingBottom());

		// Write children.
		PGSLayoutHelper.writeChildren(this, out);
	}

	// Gesture
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event first; when it consumes one (onScroll returns true during
		// a drag), the normal dispatch to children and onTouchEvent is skipped. On finger up,
		// onFling runs inside the detector and returns false, so slideDirection is already set
		// when onTouchEvent handles ACTION_UP.
		return gestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev); 
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch stops any slide in progress and leaves the page where it stopped, so the
			// drag continues from there.
			if (slideRunnable != null) {
				handler.removeCallbacks(slideRunnable);
				slideRunnable = null;
			}
			// With gestures off, this returns false, so the touch is not claimed here.
			if (!gestureEnabled)
				break;

			slideDirection = 0;
			if (currentView == null) {
				currentView = getCurrentView();
			}
			// With no pages there is nothing to drag.
			if (currentView == null)
				break;
			Log.v(logTag, String.format("ACTION_DOWN Left is (%d) id:%d %s", currentView.getLeft(), currentView.getId(), currentView.getTag()));
			// If a slide was stopped part way, a touch on the strip uncovered left of the current
			// page moves the drag to the previous page, e.g. with the current left edge at 300 and
			// a touch at x=100; a touch past the right edge picks the next page in the same way.
			if ((int) event.getX() < currentView.getLeft()) {
				View v = findPrevPage(currentView);
				if (v != null) {
					currentView = v;
					Log.v(logTag, String.format("            Change to prev Left is (%d) id:%d %s", currentView.getLeft(), currentView.getId(), currentView.getTag()));
				}
			} else if ((int) event.getX() > currentView.getRight()) {
				View v = findNextPage(currentView);
				if (v != null) {
					currentView = v;
					Log.v(logTag, String.format("            Change to next Left is (%d) id:%d %s", currentView.getLeft(), currentView.getId(), currentView.getTag()));
				}

			}

			prevView = findPrevPage(currentView);
			if (prevView != null) {
				// Hidden neighbours are made INVISIBLE rather than VISIBLE, so they take their
				// place but are drawn only once onScroll shows them.
				if (!prevView.isShown())
					prevView.setVisibility(View.INVISIBLE);
				prevView.layout(currentView.getLeft() - prevView.getWidth(), prevView.getTop(), currentView.getLeft(), prevView.getBottom());
			}
			nextView = findNextPage(currentView);
			// With two pages, next and prev are the same view, so it is placed only on the left
			// here; onScroll moves it to the right if the drag goes that way.
			if (nextView != null && nextView != prevView) {
				if (!nextView.isShown())
					nextView.setVisibility(View.INVISIBLE);
				nextView.layout(currentView.getRight(), nextView.getTop(), currentView.getRight() + nextView.getWidth(), nextView.getBottom());
			}

			Log.v(logTag, String.format("ACTION_DOWN Fix! %s - %s - %s", (prevView != null? prevView.getTag() : "null"), currentView.getTag(), (nextView != null? nextView.getTag() : "null")));
			return true;

		case MotionEvent.ACTION_UP:
			if (currentView == null) {
				Log.v(logTag, "ACTION_UP null!");
				break;
			}

			Log.v(logTag, "ACTION_UP start.");
			if (!gestureEnabled)
				break;

			// Next view 
			if (nextView != null && 
					((slideDirection == 1 && currentView.getLeft() <= 0) ||
							(slideDirection != -1 && currentView.getLeft() < - (currentView.getWidth() / 2)))) {
				// Chosen when a fling went towards the next page and the page is not pulled right,
				// or when there was no fling back and the page is more than half its width to the
				// left; with width 1000, a left edge at -600 slides on and one at -400 snaps back.
				slideRunnable = new NextPageAutoScrollRunnable(this);
				handler.postDelayed(slideRunnable, 10);
			} else if (prevView != null && 
					((slideDirection == -1 && currentView.getLeft() >= 0) ||
							(slideDirection != 1 && currentView.getLeft() > (currentView.getWidth() / 2)))) {
				// Mirror of the case above: a fling back with the left edge at 0 or more, or no
				// fling forward with the page more than half its width to the right, e.g. 600 of
				// 1000.
				slideRunnable = new PrevPageAutoScrollRunnable(this);
				handler.postDelayed(slideRunnable, 10);
			} else {
				// Too little drag or no neighbour: the page eases back to left 0 from whichever
				// side it was pulled to.
				if (currentView.getLeft() < 0) {
					slideRunnable = new StayRightScrollRunnable(this);
				}  else if (currentView.getLeft() > 0) {
					slideRunnable = new StayLeftScrollRunnable(this);
				}
				handler.postDelayed(slideRunnable, 10);
			}

			return true;
		}

		return false;
	}

	// Scroll handler class.
	// Slides the current page out to the left and shows the next page.
	class NextPageScrollRunnable implements Runnable {
		/**
		 * The view and its neighbour are taken when the runnable is made, so later changes to the
		 * owner's fields do not affect a slide in progress.
		 */
		private View view;
		private View nextView;

		NextPageScrollRunnable(PGSPageSlideView owner) {
			this.view = owner.currentView;
			this.nextView = owner.nextView;
		}

		@Override
		public void run() {
			// Each step is a tenth of the distance left, at least 8 and at most what remains, so
			// the page slows near the end and lands exactly at right 0; e.g. right 1000 gives
			// steps of 100, 90, 81, 72 and so on, then 8 per step once fewer than 80 remain, with
			// the last step cut to the remainder.
			int remain = view.getRight();
			int step = remain / 10;
			if (step < 8)
				step = 8;
			if (step > remain)
				step = remain;

			view.offsetLeftAndRight(-step);
			if (nextView != null) {
				nextView.layout(view.getRight(), nextView.getTop(), view.getRight() + nextView.getWidth(), nextView.getBottom());
				nextView.invalidate();
			}
			view.invalidate();

			// Repeats every 20 ms until the page is fully past the left edge, then makes the
			// neighbour the displayed child; with no neighbour the same page is shown again.
			if (view.getRight() > 0) {
				handler.postDelayed(this, 20);
			} else {
				slideRunnable = null;
				showPage(nextView != null ? nextView : view);
			}
		}
	}

	// Slides the current page out to the right and shows the previous page.
	class PrevPageScrollRunnable implements Runnable {
		private View view;
		private View prevView;

		PrevPageScrollRunnable(PGSPageSlideView owner) {
			this.view = owner.currentView;
			this.prevView = owner.prevView;
		}

		@Override
		public void run() {
			// Distance until the left edge reaches the view's width, that is, until the page is
			// fully past the right side.
			int remain = view.getWidth() - view.getLeft();
			int step = remain / 10;
			if (step < 8)
				step = 8;
			if (step > remain)
				step = remain;

			view.offsetLeftAndRight(step);
			if (prevView != null) {
				prevView.layout(view.getLeft() - prevView.getWidth(), prevView.getTop(), view.getLeft(), prevView.getBottom());
				prevView.invalidate();
			}
			view.invalidate();

			if (view.getLeft() < view.getWidth()) {
				handler.postDelayed(this, 20);
			} else {
				slideRunnable = null;
				showPage(prevView != null ? prevView : view);
			}
		}
	}

	/**
	 * Adds no behaviour; touch-driven slides use this type, while Page commands use the base
	 * class.
	 */
	class NextPageAutoScrollRunnable extends NextPageScrollRunnable {
		NextPageAutoScrollRunnable(PGSPageSlideView owner) {
			super(owner);
		}
	}

	/**
	 * Adds no behaviour; this is the touch-driven counterpart of PrevPageScrollRunnable.
	 */
	class PrevPageAutoScrollRunnable extends PrevPageScrollRunnable {
		PrevPageAutoScrollRunnable(PGSPageSlideView owner) {
			super(owner);
		}
	}

	// Moves a page dragged to the left back into place.
	class StayRightScrollRunnable implements Runnable {
		private View view;
		private View nextView;

		StayRightScrollRunnable(PGSPageSlideView owner) {
			this.view = owner.currentView;
			this.nextView = owner.nextView;
		}

		@Override
		public void run() {
			// Distance back to left 0 for a page dragged left, moved with the same step rule as
			// the slides.
			int remain = -view.getLeft();
			int step = remain / 10;
			if (step < 8)
				step = 8;
			if (step > remain)
				step = remain;

			view.offsetLeftAndRight(step);
			if (nextView != null) {
				nextView.layout(view.getRight(), nextView.getTop(), view.getRight() + nextView.getWidth(), nextView.getBottom());
				nextView.invalidate();
			}
			view.invalidate();

			if (view.getLeft() < 0) {
				handler.postDelayed(this, 20);
			} else {
				slideRunnable = null;
				showPage(view);
			}
		}
	}

	// Moves a page dragged to the right back into place.
	class StayLeftScrollRunnable implements Runnable {
		private View view;
		private View prevView;

		StayLeftScrollRunnable(PGSPageSlideView owner) {
			this.view = owner.currentView;
			this.prevView = owner.prevView;
		}

		@Override
		public void run() {
			// A page dragged right moves left by the same step rule until its left edge is back at
			// 0.
			int remain = view.getLeft();
			int step = remain / 10;
			if (step < 8)
				step = 8;
			if (step > remain)
				step = remain;

			view.offsetLeftAndRight(-step);
			if (prevView != null) {
				prevView.layout(view.getLeft() - prevView.getWidth(), prevView.getTop(), view.getLeft(), prevView.getBottom());
				prevView.invalidate();
			}
			view.invalidate();

			if (view.getLeft() > 0) {
				handler.postDelayed(this, 20);
			} else {
				slideRunnable = null;
				showPage(view);
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only clearly horizontal flings faster than 500 pixels per second count; a positive
		// velocity means the finger moved right, which asks for the previous page.
		if (gestureEnabled && getChildCount() > 1) {
			float vX = Math.abs(velocityX);
			float vY = Math.abs(velocityY);

			Log.v(logTag, String.format("onFling  pos:%d,%d     velocity:%d,%d", (int) e1.getX(), (int) e2.getX(), (int) velocityX, (int) velocityY));

			if (vX > vY && vX > 500) {
				if (velocityX > 0) {
					slideDirection = -1;
					Log.v(logTag, "Slide to Prev.");
				} else {
					slideDirection = 1;
					Log.v(logTag, "Slide to Next.");
				}
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		Log.v(logTag, "LONG PRESS.");

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (gestureEnabled && currentView != null) {
			// distanceX is the last position minus the new one, so negating it moves the page with
			// the finger.
			currentView.offsetLeftAndRight((int) (-distanceX));
			if (!currentView.isShown())
				currentView.setVisibility(View.VISIBLE);

			// When the page is pulled left, the next page stays attached to its right edge; with
			// no next page, the strip it uncovered is redrawn.
			if (currentView.getLeft() < 0) {
				if (nextView != null) {
					nextView.layout(currentView.getRight(), nextView.getTop(), currentView.getRight() + nextView.getWidth(), nextView.getBottom());
					if (!nextView.isShown())
						nextView.setVisibility(View.VISIBLE);

					nextView.invalidate();
					currentView.invalidate();
				} else {
					invalidate(currentView.getRight(), currentView.getTop(), currentView.getRight() + Math.abs(currentView.getLeft()), currentView.getBottom());
				}
			}
			if ((currentView.getLeft()) > 0) {
				if (prevView != null) {
					prevView.layout(currentView.getLeft() - prevView.getWidth(), prevView.getTop(), currentView.getLeft(), prevView.getBottom());
					if (!prevView.isShown())
						prevView.setVisibility(View.VISIBLE);

					prevView.invalidate();
					currentView.invalidate();
				} else {
					invalidate(0, currentView.getTop(), currentView.getLeft(), currentView.getBottom());
				}
			}

			// Returning true makes dispatchTouchEvent skip the normal dispatch for this move.
			return true;
		}

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void addView(View child) {
		// Records the page name in page order; the tag is cast to String, so it must be a String
		// or null.
		pageTags.add((String) child.getTag());
		super.addView(child);
	}

	// Attribute.
	@Override
	public final int getTypeCode() { return 7; }

	@Override
	public final int setValue(String key, String val) {
		// Applies one attribute; unknown keys are ignored, a bad number such as Weight "abc" is
		// dropped without change, and the result is always 0.
		try {
			if (key.compareTo("Name") == 0) {
				setTag(val);
			} else if (key.compareTo("Type") == 0 || key.compareTo("Layout") == 0) {
				// Do nothing.
			} else if (key.compareTo("Width") == 0) {
				// Width, Height and Weight each rebuild the layout params from all three stored
				// values.
				widthSpec.parseSize(val);
				ViewGroup.LayoutParams params = PGSLayoutHelper.createLayoutParams(layoutType, widthSpec, heightSpec, weight); 
				if (params != null)
					setLayoutParams(params);
			} else if (key.compareTo("Height") == 0) {
				heightSpec.parseSize(val);
				ViewGroup.LayoutParams params = PGSLayoutHelper.createLayoutParams(layoutType, widthSpec, heightSpec, weight); 
				if (params != null)
					setLayoutParams(params);
			} else if (key.compareTo("Weight") == 0) {
				weight = Float.parseFloat(val);
				ViewGroup.LayoutParams params = PGSLayoutHelper.createLayoutParams(layoutType, widthSpec, heightSpec, weight); 
				if (params != null)
					setLayoutParams(params);
			} else if (key.compareTo("Padding") == 0) {
				PGSMonitorActivity.instance.command.applyPadding(this, val);
			} else if (key.compareTo("Margin") == 0) {
				PGSMonitorActivity.instance.command.applyMargins(this, val);
			} else if (key.compareTo("BGColor") == 0) {
				PGSCommand.applyBackgroundColor(this, val);
			} else if (key.compareTo("Align") == 0) {
				gravity = PGSCommand.parseGravity(val);
				if (gravity > 0)
					setForegroundGravity(gravity);
				
			} else if (key.compareTo("Hide") == 0) {
				// Hide uses INVISIBLE, so the view keeps its space.
				setVisibility(Boolean.parseBoolean(val) ? View.INVISIBLE : View.VISIBLE);
			} else if (key.compareTo("Disable") == 0) {
				setEnabled(!Boolean.parseBoolean(val));
			} else if (key.compareTo("EnableGesture") == 0) {
				// Read on every touch; once it is false, a drag in progress stops following the
				// finger.
				gestureEnabled = Boolean.parseBoolean(val);
			} else if (key.compareTo("StartPage") == 0) {
				// Only stored here; showStartPage uses it later.
				startPage = val;
			} else if (key.compareTo("Page") == 0) {
				// Page commands are ignored while any slide is running, or while there are no pages.
				if (slideRunnable == null && getChildCount() > 0) {
					// Scroll to page
					if (currentView == null) {
						currentView = getCurrentView();
					}
					// Compared without regard to case; other values do nothing.
					if (val.compareToIgnoreCase("Next") == 0) {
						nextView = findNextPage(currentView);
						if (nextView != null) {
							nextView.layout(currentView.getRight(), nextView.getTop(), currentView.getRight() + nextView.getWidth(), nextView.getBottom());
							if (!nextView.isShown())
								nextView.setVisibility(View.VISIBLE);
						}
						// With a single page there is no neighbour, so the page slides out and
						// showPage lays it back at left 0.
						slideRunnable = new NextPageScrollRunnable(this);
						handler.postDelayed(slideRunnable, 10);
					} else if (val.compareToIgnoreCase("Prev") == 0) {
						prevView = findPrevPage(currentView);
						if (prevView != null) {
							prevView.layout(currentView.getLeft() - prevView.getWidth(), prevView.getTop(), currentView.getLeft(), prevView.getBottom());
							if (!prevView.isShown())
								prevView.setVisibility(View.VISIBLE);
						}
						slideRunnable = new PrevPageScrollRunnable(this);
						handler.postDelayed(slideRunnable, 10);
					}
				}
			}
		} catch (NumberFormatException e) {
			// Do nothing.
		}
		return 0;
	}

	@Override
	public final String getValue(String key) {
		// Unknown keys give null.
		String res = null;
		if (key.compareTo("Popup") == 0) {
			res = popupMode ? "true" : "false";
		} else if (key.compareTo("KeyList") == 0) {
			res = "NotifyList,Name,Align,Type,Layout,Value,Width,Height,Weight,Padding,Margin,Hide,Disable,BGColor";
		} else if (key.compareTo("Name") == 0) {
			res = (String) getTag();
		} else if (key.compareTo("Type") == 0) {
			res = "GROUP";
		} else if (key.compareTo("Layout") == 0) {
			res = "PAGE";
		} else if (key.compareTo("Width") == 0) {
			// Width and Height come from the current layout params, not from widthSpec and
			// heightSpec.
			res = Integer.toString(getLayoutParams().width);
		} else if (key.compareTo("Height") == 0) {
			res = Integer.toString(getLayoutParams().height);
		} else if (key.compareTo("Weight") == 0) {
			res = Float.toString(weight);
		} else if (key.compareTo("Padding") == 0) {
			res = String.format("%d,%d,%d,%d", getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		} else if (key.compareTo("Margin") == 0) {
			// The layout params must be MarginLayoutParams, or the cast throws.
			MarginLayoutParams margin = (MarginLayoutParams) getLayoutParams();
			res = String.format("%d,%d,%d,%d", margin.leftMargin, margin.topMargin, margin.rightMargin, margin.bottomMargin);
		} else if (key.compareTo("Hide") == 0) {
			// isShown is also false when an ancestor is hidden, so this can read true without a
			// Hide command.
			res = Boolean.toString(!isShown());
		} else if (key.compareTo("Disable") == 0) {
			res = Boolean.toString(!isEnabled());
		} else if (key.compareTo("BGColor") == 0) {
			res = ViewBuilder.backgroundColorName(this);
		} else if (key.compareTo("Align") == 0) {
			res = PGSCommand.gravityToString(gravity);
		}
		return res;
	}

	@Override
	public void setSource(PGSSource listener) {
		// Do nothing.
	}

	@Override
	public final void addItem(String key, int type, Drawable drawable) {
		// Do nothing.
	}

	@Override
	public final void removeItem(String key) {
		// Every child must implement ItemSource, since each one is cast before the call.
		for (int i = 0; i < getChildCount(); i++) {
			((ItemSource) getChildAt(i)).removeItem(key);
		}
	}

	@Override
	public final void clear() {
		// Restores the size from the stored specs before clearing each child, each of which must
		// also be an ItemSource.
		getLayoutParams().width = widthSpec.getHorizontal();
		getLayoutParams().height = heightSpec.getVertical();
		for (int i = 0; i < getChildCount(); i++) {
			((ItemSource) getChildAt(i)).clear();
		}
	}

	public final void showStartPage() {
		View v = null;
		String page = startPage;
		// Does nothing with no pages or no StartPage; the name must be in pageTags and on a child,
		// or else the displayed page stays.
		if (getChildCount() > 0 && page != null) {
			// Find target page.
			for (int i = 0; i < pageTags.size(); i++) {
				if (((String) pageTags.get(i)).compareTo(page) == 0) {
					boolean found = false;
					for (int j = 0; j < getChildCount(); j++) {
						if (getChildAt(j).getTag() != null &&
								((String) pageTags.get(i)).compareTo((String) getChildAt(j).getTag()) == 0) {
							found = true;
							v = getChildAt(j);
							break;
						}
					}
					if (!found)
						v = null;
					
					break;
				}
			}
		}

		if (v != null)
			showPage(v);
	}

	/**
	 * Clears the slide marker, so Page commands are accepted again.
	 */
	void finishScroll() {
		slideRunnable = null;
	}

	void showPage(View target) {
		int i = 0;
		while (i < getChildCount()) {
			// Just set visibility.
			if (getChildAt(i).getTag() == target.getTag()) {
				setDisplayedChild(i);
				// With one page no flip happens, so the page that slid away is laid back at left 0
				// here.
				if (getChildCount() <= 1)
					target.layout(0, target.getTop(), target.getWidth(), target.getBottom());

				break;
			}
			i++;
		}

		// Clearing currentView makes the next touch or Page command read the displayed child
		// again.
		currentView = null;
		slideDirection = 0;
	}

	private View findNextPage(View source) {
		View dest = null;
		if (getChildCount() > 1) {
			int i = 0;
			while (i < pageTags.size()) {
				if (source.getTag() != null && ((String) pageTags.get(i)).compareTo((String) source.getTag()) == 0) {
					// Takes the name after source's name in pageTags, wrapping from last to first,
					// then returns the child with that name; e.g. pages A, B, C give A after C.
					// The result is null with fewer than two pages or when either name is not
					// found.
					int index = i < pageTags.size() - 1? i + 1 : 0;
					for (int j = 0; j < getChildCount(); j++) {
						if (getChildAt(j).getTag() != null &&
								((String) pageTags.get(index)).compareTo((String) getChildAt(j).getTag()) == 0) {
							dest = getChildAt(j);
							break;
						}
					}
					break;
				}
				i++;
			}
		}

		return dest;
	}

	private View findPrevPage(View source) {
		View dest = null;
		if (getChildCount() > 1) {
			int i = 0;
			while (i < pageTags.size()) {
				if (source.getTag() != null && ((String) pageTags.get(i)).compareTo((String) source.getTag()) == 0) {
					// Wraps from first to last, so with pages A, B, C the page before A is C.
					int index = i > 0? i - 1 : pageTags.size() - 1;
					for (int j = 0; j < getChildCount(); j++) {
						if (getChildAt(j).getTag() != null &&
								((String) pageTags.get(index)).compareTo((String) getChildAt(j).getTag()) == 0) {
							dest = getChildAt(j);
							break;
						}
					}
					break;
				}
				i++;
			}
		}

		return dest;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The children are enabled or disabled along with this view.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setEnabled(enabled);
		}
		super.setEnabled(enabled);
	}

}

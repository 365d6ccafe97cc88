package draretec.pgsmonitor.Objects;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Drag, fling and the buttons of a PGSGraph. A long press turns selection mode on or off; a tap
 * on a drawn button runs it: 1 first point, 2 last point, 3 Y scale lock, 4 whole data, 5 X lock.
 */
final class GestureListener extends GestureDetector.SimpleOnGestureListener {
	final PGSGraph owner;

	GestureListener(PGSGraph owner) {
		this.owner = owner;
	}

	@Override
	public final boolean onDown(MotionEvent event) {
		// A touch stops a running fling or spring back.
		owner.flinger.forceFinished(true);
		owner.handler.removeCallbacks(owner.scrollRunnable);
		owner.removeCallbacks(owner.settleRunnable);
		return true;
	}

	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		owner.viewTransform.e -= distanceX;
		owner.viewTransform.f -= distanceY;
		owner.invalidate();
		return true;
	}

	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A spring back started on release runs on instead.
		if (!owner.flinger.isFinished())
			return false;
		ViewTransform t = owner.viewTransform;
		int minX = Integer.MIN_VALUE, maxX = Integer.MAX_VALUE;
		if (owner.lockXAxis) {
			int countX = owner.width - owner.getPaddingLeft() - owner.getPaddingRight() - owner.yLabelWidth;
			minX = (int) (t.a * owner.series.getMinX());
			maxX = Math.max(minX, (int) (t.a * owner.series.getMaxX() - countX));
		}
		owner.flinger.fling((int) -t.e, (int) t.f, (int) -velocityX, (int) velocityY,
				minX, maxX, Integer.MIN_VALUE, Integer.MAX_VALUE);
		owner.handler.post(owner.scrollRunnable);
		return true;
	}

	@Override
	public final boolean onSingleTapUp(MotionEvent event) {
		// Outside selection mode only slot 0 can hold a button, the jump button, while it is drawn.
		int count = owner.selectionMode > 0 ? 5 : (owner.buttonX[0] != 0 ? 1 : 0);
		for (int i = 0; i < count; i++) {
			if (Math.hypot(event.getX() - owner.buttonX[i], event.getY() - (owner.buttonRadius + 5)) <= owner.buttonRadius) {
				press(owner.buttonId[i]);
				owner.invalidate();
				return true;
			}
		}
		return false;
	}

	private void press(int id) {
		ViewTransform t = owner.viewTransform;
		SeriesList series = owner.series;
		int countX = owner.width - owner.getPaddingLeft() - owner.getPaddingRight() - owner.yLabelWidth;
		switch (id) {
		case 1:
			t.e = -t.a * series.getMinX();
			break;
		case 2:
			t.e = -(t.a * series.getMaxX() - countX);
			break;
		case 3:
			owner.lockScaleY = !owner.lockScaleY;
			break;
		case 4:
			t.setScaleX((double) countX / Math.max(1, series.getSpan()));
			t.e = -t.a * series.getMinX();
			if (!owner.lockScaleY) {
				int countY = owner.height - owner.getPaddingTop() - owner.getPaddingBottom() - owner.axisHeight;
				double yPadding = series.getRangeY() / 20;
				t.setScaleY((double)countY / (series.getRangeY() + yPadding * 2));
				t.f = 0;
				series.setMaxValue((float)(yPadding + series.getMaxY()));
			}
			break;
		case 5:
			owner.lockXAxis = !owner.lockXAxis;
			break;
		}
	}
}

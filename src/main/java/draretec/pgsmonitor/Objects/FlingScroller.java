package draretec.pgsmonitor.Objects;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * The scroller of a PGSGraph. Its x is the negated offset e of the view transform, its y the
 * offset f.
 */
final class FlingScroller extends Scroller {
	final PGSGraph owner;

	FlingScroller(PGSGraph owner, Context context, Interpolator interpolator) {
		super(context, interpolator);
		this.owner = owner;
	}

	/**
	 * Springs from (x, y) by (dx, dy) pixels in half a second.
	 */
	final void startSettle(double x, double y, int dx, int dy) {
		startScroll((int) x, (int) y, dx, dy, 500);
	}
}

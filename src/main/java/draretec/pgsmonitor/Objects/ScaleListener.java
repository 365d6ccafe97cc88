package draretec.pgsmonitor.Objects;

import android.view.ScaleGestureDetector;

/**
 * Pinch zoom of a PGSGraph about the focus point: x always, y only while its scale is not locked.
 */
final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	final PGSGraph owner;

	ScaleListener(PGSGraph owner) {
		this.owner = owner;
	}

	@Override
	public final boolean onScale(ScaleGestureDetector detector) {
		ViewTransform t = owner.viewTransform;
		double factor = detector.getScaleFactor();
		// The data under the focus stays there: zooming by 2 about x = 100 turns e = 0 into -100.
		double focusX = detector.getFocusX() - owner.yLabelWidth;
		t.e = focusX - (focusX - t.e) * factor;
		t.setScaleX(t.a * factor);
		if (!owner.lockScaleY) {
			double focusY = detector.getFocusY();
			t.f = focusY - (focusY - t.f) * factor;
			t.setScaleY(t.d * factor);
		}
		owner.invalidate();
		return true;
	}
}

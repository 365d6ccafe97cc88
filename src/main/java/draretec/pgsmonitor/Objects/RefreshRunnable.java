package draretec.pgsmonitor.Objects;

/**
 * Waits for the first layout, checking every 100ms at most refreshCountdown times, then fits the
 * loaded data as addItem does: the whole y range in view, the last x at the right edge.
 */
final class RefreshRunnable implements Runnable {
	final PGSGraph owner;

	RefreshRunnable(PGSGraph owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (owner.height == 0) {
			if (--owner.refreshCountdown > 0)
				owner.postDelayed(this, 100);
			return;
		}
		int countY = owner.height - owner.getPaddingTop() - owner.getPaddingBottom() - owner.axisHeight;
		double yPadding = owner.series.getRangeY() / 20;
		owner.viewTransform.setScaleY((double)countY / (owner.series.getRangeY() + yPadding * 2));
		owner.viewTransform.f = 0;
		owner.series.setMaxValue((float)(yPadding + owner.series.getMaxY()));

		int countX = owner.width - owner.getPaddingLeft() - owner.getPaddingRight() - owner.yLabelWidth;
		owner.viewTransform.e = -(owner.viewTransform.a * owner.series.getMaxX() - countX);
		owner.invalidate();
	}
}

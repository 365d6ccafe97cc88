package draretec.pgsmonitor.Objects;

/**
 * Steps a fling into the view transform every 10ms until the scroller stops.
 */
final class ScrollRunnable implements Runnable {
	final PGSGraph owner;

	ScrollRunnable(PGSGraph owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (owner.flinger.computeScrollOffset()) {
			owner.viewTransform.e = -owner.flinger.getCurrX();
			owner.viewTransform.f = owner.flinger.getCurrY();
			owner.invalidate();
			owner.handler.postDelayed(this, 10);
		}
	}
}

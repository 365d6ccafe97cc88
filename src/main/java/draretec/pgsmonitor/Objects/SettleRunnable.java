package draretec.pgsmonitor.Objects;

/**
 * Steps the spring back started on release into the view transform every 10ms until it ends.
 */
final class SettleRunnable implements Runnable {
	final PGSGraph owner;

	SettleRunnable(PGSGraph owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (owner.flinger.computeScrollOffset()) {
			owner.viewTransform.e = -owner.flinger.getCurrX();
			owner.viewTransform.f = owner.flinger.getCurrY();
			owner.invalidate();
			owner.postDelayed(this, 10);
		}
	}
}

package draretec.pgsmonitor.Objects;

/**
 * The affine transform of a PGSGraph's view, mapping (x, y) to (a*x + c*y + e, b*x + d*y + f).
 * It starts as the identity.
 */
final class ViewTransform {
	final PGSGraph owner;
	double a, b, c, d, e, f;

	ViewTransform(PGSGraph owner) {
		this.owner = owner;
		reset();
	}

	final void reset() {
		a = 1; b = 0; c = 0; d = 1; e = 0; f = 0;
	}

	final void setScaleX(double scale) {
		a = scale;
	}

	final void setScaleY(double scale) {
		d = scale;
	}

	/**
	 * Moves the origin by (x, y) before this transform: translate(0, 10) on the identity gives f = 10.
	 */
	final void translate(double x, double y) {
		e += a * x + c * y;
		f += b * x + d * y;
	}
}

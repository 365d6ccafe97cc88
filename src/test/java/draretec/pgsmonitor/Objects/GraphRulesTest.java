/*
 * Checks SeriesList ranges and ViewTransform arithmetic directly, with null passed to each
 * constructor.
 */
package draretec.pgsmonitor.Objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules a GRAPH rests on: series ranges and the view transform. */
public class GraphRulesTest {

	@Test
	public void seriesRangesWidenFromZero() {
		SeriesList list = new SeriesList(null);
		// No series: x spans 0..10 and y 0..1.
		assertEquals(10, list.getSpan());
		assertEquals(1f, list.getRangeY(), 0);

		DataSeries a = new DataSeries(null), b = new DataSeries(null);
		list.addSeries(a);
		list.addSeries(b);
		assertTrue(a.addValueAt(5, 100));
		assertFalse(a.addValueAt(3, 101));
		assertTrue(b.addValueAt(-2, 90));
		// addValue goes one past the last key.
		a.addValue(4);
		assertEquals(Float.valueOf(4), a.getPoints().get(102));
		a.addValueAt(9, 104);
		assertEquals(90, list.getMinX());
		assertEquals(104, list.getMaxX());
		// The y values are 5, 3, 4 and 9 in a, and -2 in b, so the range is 9 - (-2) = 11.
		assertEquals(11f, list.getRangeY(), 0);

		list.clearAll();
		assertEquals(0, a.getPoints().size());
		assertEquals(1f, list.getRangeY(), 0);
	}

	@Test
	public void transformTranslatesInItsOwnScale() {
		ViewTransform t = new ViewTransform(null);
		t.setScaleX(2);
		t.setScaleY(3);
		t.translate(10, 10);
		// Translation is scaled: 10 × 2 gives e = 20, and 10 × 3 gives f = 30.
		assertEquals(20, t.e, 0);
		assertEquals(30, t.f, 0);
		t.reset();
		assertEquals(1, t.a, 0);
		assertEquals(1, t.d, 0);
		assertEquals(0, t.e, 0);
	}
}

package draretec.pgsmonitor.Objects;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

import draretec.pgsmonitor.AppTestBase;

/** GRAPH through a DIALOG: its data file comes by PUTFILE, UPDATE adds to it, a drag moves it. */
public class GraphTest extends AppTestBase {

	@Test
	public void graphLoadsItsFileAddsDataAndDrags() throws Exception {
		showDialog("{'Command':'DIALOG','Name':'Main','Object':{'Layout':'LINEAR','Vertical':true,'Width':'PARENT','Height':'PARENT','Objects':["
				+ "{'Type':'GRAPH','Name':'G1','File':'data/g1.csv','DateScale':true,'EnablePinch':true,'ScaleX':'0.001','Width':'PARENT','Height':'PARENT'}]}}");
		JSONObject get = expect("GETFILE");
		assertEquals("data/g1.csv", get.getString("File"));
		assertEquals("G1", get.getString("ObjectName"));

		byte[] data = "2024-01-01,10,20\n2024-01-02,15,5\n2024-01-03,12,8\n".getBytes(StandardCharsets.UTF_8);
		send("{'Command':'PUTFILE','File':'data/g1.csv','ObjectName':'G1','Length':" + data.length + "}", data);
		PGSGraph graph = (PGSGraph) view("G1");
		idleUntil(() -> graph.series.size() == 2 && graph.width > 0);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		int jan3 = (int) (day.parse("2024-01-03").getTime() / 1000);
		assertEquals(Float.valueOf(8), graph.series.get(1).getPoints().get(jan3));
		assertEquals("GRAPH", graph.getValue("Type"));

		// One line colour a series: the first column red, the second green.
		Set<Integer> colours = new HashSet<>();
		graph.draw(new Canvas(Bitmap.createBitmap(graph.width, graph.height, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
				if (paint.getStrokeWidth() == 3) colours.add(paint.getColor());
			}
		});
		assertEquals(Set.of(Color.RED, Color.GREEN), colours);

		int jan4 = jan3 + 86400;
		send("{'Command':'UPDATE','Object':{'Name':'G1','AddData':'" + jan4 + ",30,40'}}");
		idleUntil(() -> graph.series.get(0).getPoints().size() == 4);
		assertEquals(jan4, graph.series.getMaxX());
		// AutoScroll keeps the newest point at the right edge of the plot.
		int countX = graph.width - graph.getPaddingLeft() - graph.getPaddingRight() - graph.yLabelWidth;
		assertEquals(countX, jan4 * graph.viewTransform.a + graph.viewTransform.e, 1);

		// A drag to the right moves the view; with X locked, the release springs the first point
		// back to the left edge, in pixels (a * x) though x is a date.
		graph.lockXAxis = true;
		double e = graph.viewTransform.e;
		long t = SystemClock.uptimeMillis();
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 100, 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 500, 100, 0));
		assertEquals(e + 400, graph.viewTransform.e, 1);
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 500, 100, 0));
		assertEquals(graph.viewTransform.a * graph.series.getMinX(), graph.flinger.getFinalX(), 2);

		// A file fetched before is asked for again, with the cached copy's length.
		received.clear();
		send("{'Command':'UPDATE','Object':{'Name':'G1','File':'data/g1.csv'}}");
		assertEquals(data.length, expect("GETFILE").getInt("Length"));
	}
}

/*
 * Tests the decoder of the SVG subset that PICTURE draws. Path data is checked by comparing the
 * points that two path strings approximate to, shapes by the content bounds of a 100 by 100
 * picture, viewBox by bounds and picture size, transforms by mapping one point through the parsed
 * Matrix, and colours and widths by reading them from StyleAttributes.
 */
package draretec.pgsmonitor.picture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.helpers.AttributesImpl;

/** The rules of the SVG subset that PICTURE decodes. */
@RunWith(RobolectricTestRunner.class)
public class PictureDecoderTest {

	/**
	 * Feeds the text as a UTF-8 stream together with the Robolectric application.
	 */
	private static DecodedPicture decode(String svg) {
		return PictureDecoder.decode(RuntimeEnvironment.getApplication(),
				new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)));
	}

	private static RectF content(String shapes) {
		return decode("<svg xmlns='http://www.w3.org/2000/svg' width='100' height='100'>" + shapes + "</svg>").getContentBounds();
	}

	/**
	 * Both paths are flattened with tolerance 0.1 and their points must agree within 0.01; the
	 * actual path string is the message.
	 */
	private static void assertSamePath(String expected, String actual) {
		assertArrayEquals(actual, PictureDecoder.parsePath(expected).approximate(0.1f),
				PictureDecoder.parsePath(actual).approximate(0.1f), 0.01f);
	}

	private static void assertMaps(String transform, float x, float y, float toX, float toY) {
		float[] p = {x, y};
		PictureDecoder.parseTransform(transform).mapPoints(p);
		assertArrayEquals(transform, new float[] {toX, toY}, p, 0.001f);
	}

	@Test
	public void pathCommands() {
		// Relative forms, implicit lineto after moveto, numbers run together, and z going back to
		// the start of the sub-path.
		assertSamePath("M10 20 L30 40 H50 V60 Z M15 25 L20 25", "m10,20 20,20h20v20z m5 5l5-0");
		assertSamePath("M0 0 C0 10 10 10 10 0 L20 0 L30 0", "M0,0c0,10 10,10 10,0l10 0 10 0");
		// S reflects the previous control point about the current point.
		assertSamePath("M0 0 C0 10 10 10 10 0 C10 -10 20 -10 20 0", "M0 0 C0 10 10 10 10 0 S20-10 20 0");
		assertSamePath("M0 0 C0 10 10 10 10 0 C10 -10 20 -10 20 0", "M0 0 c0 10 10 10 10 0 s10-10 10 0");
		// A relative moveto after lines starts the sub-path that z goes back to.
		assertSamePath("M0 0 L10 0 M15 5 L20 5 Z L16 5", "M0 0 L10 0 m5 5 l5 0 z l1 0");
		// T reflects the previous Q control point; numbers repeat the last command.
		assertSamePath("M0 0 Q30 30 60 0 Q90 -30 120 0 Q150 30 180 0 L190 0", "M0 0 q30 30 60 0 t60 0 60 0 l10 0");
		// .5 .5 repeats l, giving 1.5,1.5, and the lone 4 repeats H.
		assertSamePath("M0 0 L1 1 L1.5 1.5 H3 H4", "M0 0 l1 1 .5 .5 H3 4");
		// Arcs: a relative half circle, a three-quarter circle (large arc), half of a turned ellipse.
		assertEquals(new RectF(5, 0, 30, 10), content("<path d='M5 10 a10 10 0 0 1 20 0 l5 0'/>"));
		// Centre 10,10 with radius 10: the large arc sweeps three quarters and reaches every side,
		// 0 to 20.
		assertEquals(new RectF(0, 0, 20, 20), content("<path d='M10 0 A10 10 0 1 1 0 10'/>"));
		// Turned 90 degrees, the radius of 20 lies along y, so the half ellipse from 0,0 to 0,40
		// is 10 wide.
		assertEquals(new RectF(0, 0, 10, 40), content("<path d='M0 0 A20 10 90 0 1 0 40'/>"));
	}

	@Test
	public void shapesAndBounds() {
		assertEquals(new RectF(1, 2, 4, 6), content("<rect x='1' y='2' width='3' height='4'/>"));
		assertEquals(new RectF(3, 3, 7, 7), content("<circle cx='5' cy='5' r='2'/>"));
		assertEquals(new RectF(2, 4, 8, 6), content("<ellipse cx='5' cy='5' rx='3' ry='1'/>"));
		assertEquals(new RectF(1, 2, 7, 3), content("<line x1='1' y1='2' x2='7' y2='3' stroke='red'/>"));
		assertEquals(new RectF(0, 0, 4, 3), content("<polygon points='0,0 4,0 4,3'/>"));
		// Shapes add up; a group's transform holds for its children only.
		assertEquals(new RectF(0, 0, 22, 20), content("<polyline points='0 0 2 2'/>"
				+ "<g transform='translate(20,10)'><circle r='2'/></g><g><rect x='18' y='18' width='2' height='2'/></g>"));
		assertNull(content(""));

		DecodedPicture picture = decode("<svg xmlns='http://www.w3.org/2000/svg' viewBox='5 5 60 40'><path d='M10 10 h5'/></svg>");
		// Bounds come from the viewBox, 5+60 by 5+40, and the picture is the viewBox's 60 by 40.
		assertEquals(new RectF(5, 5, 65, 45), picture.getBounds());
		assertEquals(60, picture.getPicture().getWidth());
		assertEquals(40, picture.getPicture().getHeight());
		assertNull(decode("<svg xmlns='http://www.w3.org/2000/svg' width='8' height='8'/>").getBounds());
	}

	@Test
	public void transforms() {
		assertMaps("translate(10,20)", 1, 1, 11, 21);
		assertMaps("translate(10)", 1, 1, 11, 1);
		assertMaps("scale(2)", 3, 4, 6, 8);
		assertMaps("scale(2,3)", 3, 4, 6, 12);
		assertMaps("rotate(90)", 10, 0, 0, 10);
		// Relative to the centre 10,10 the point is (10,0); turned 90 degrees it becomes (0,10),
		// so 10,20.
		assertMaps("rotate(90, 10, 10)", 20, 10, 10, 20);
		// x gains tan(45)·y, that is 10.
		assertMaps("skewX(45)", 0, 10, 10, 10);
		assertMaps("skewY(45)", 10, 0, 10, 10);
		// The last two of the six numbers are the translation.
		assertMaps("matrix(1 0 0 1 5 6)", 1, 1, 6, 7);
		assertMaps("scale(1e-3)", 1000, 2000, 1, 2);
		assertNull(PictureDecoder.parseTransform("spin(3)"));
	}

	@Test
	public void colours() {
		AttributesImpl atts = new AttributesImpl();
		atts.addAttribute("", "fill", "fill", "CDATA", "red");
		atts.addAttribute("", "stroke", "stroke", "CDATA", "#12ab34");
		atts.addAttribute("", "style", "style", "CDATA", "stroke-width: 2.5; fill:blue");
		atts.addAttribute("", "color", "color", "CDATA", "currentColor");
		atts.addAttribute("", "x", "x", "CDATA", "orange");
		atts.addAttribute("", "stop-color", "stop-color", "CDATA", "#f80");
		StyleAttributes style = new StyleAttributes(atts, (byte) 0);
		// The style attribute wins over the plain attribute.
		assertEquals(Integer.valueOf(0x0000FF), style.getColor("fill"));
		assertEquals(Integer.valueOf(0x12AB34), style.getColor("stroke"));
		// currentColor comes back here as the stroke's colour.
		assertEquals(Integer.valueOf(0x12AB34), style.getColor("color"));
		assertEquals(2.5f, style.getFloat("stroke-width"), 0f);
		assertNull(style.getColor("x"));
		// Each digit of the short form is doubled: #f80 gives 0xFF8800.
		assertEquals(Integer.valueOf(0xFF8800), style.getColor("stop-color"));
	}
}

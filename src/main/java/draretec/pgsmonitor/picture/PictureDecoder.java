/*
 * Turns SVG input into an Android Picture and supplies static parsing helpers: transform strings
 * to Matrix, path data to Path, number lists, and attribute lookups by local name. The public
 * decode stores the Context and resets the static elements list and index. It then feeds the
 * stream through a namespace-aware SAX parser into a PictureHandler that works on a fresh Picture.
 * Afterwards the handler's bounds, and its content bounds when found, are wrapped in a
 * DecodedPicture. Because context, elements and currentIndex are static, each decode overwrites
 * the state left by the one before. Any failure inside decoding surfaces as an unchecked
 * PictureParseException.
 */
package draretec.pgsmonitor.picture;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class PictureDecoder 
{
    /**
     * Set by the public decode before parsing starts, and kept after it returns.
     */
    static Context context;
    /**
     * elements and currentIndex are replaced with a new list and 0 at the start of every decode,
     * before the handler is created.
     */
    static ArrayList elements = null;
    static int currentIndex = 0;

    /**
     * Parses a SVG transform attribute value
     *
     * @param s the transform value
     * @return the matrix, null if the transform is not recognized
     */
    static Matrix parseTransform(String s)
    {
        // Only a prefix is tested, so the string must start with the function name, and only the
        // first function of a list is used. For "translate(1,2) scale(3)", parseNumbers stops at
        // the first ')' and the scale is ignored. Malformed numbers before the ')' throw
        // NumberFormatException out of this method.
        if (s.startsWith("matrix("))
        {
            NumberList numbers = parseNumbers(s.substring(7));
            // Any count other than six falls through to the null return, as does an empty argument
            // list in the other branches.
            if (numbers.values.size() == 6)
            {
                Matrix matrix = new Matrix();
                // SVG lists matrix(a,b,c,d,e,f) column by column, while setValues takes rows, so
                // the values land as [a c e / b d f / 0 0 1]. matrix(1,0,0,1,5,7) becomes a pure
                // translation by (5, 7).
                matrix.setValues(new float[]{
                        (Float) numbers.values.get(0), (Float) numbers.values.get(2), (Float) numbers.values.get(4),
                        (Float) numbers.values.get(1), (Float) numbers.values.get(3), (Float) numbers.values.get(5),
                        0.0F, 0.0F, 1.0F});
                return matrix;
            }
        }else if (s.startsWith("translate("))
        {
            NumberList numbers = parseNumbers(s.substring(10));
            if (numbers.values.size() > 0)
            {
                float tx = (Float) numbers.values.get(0);
                // A missing y translation counts as 0, so translate(10) moves by (10, 0).
                float ty = numbers.values.size() > 1 ? ((Float) numbers.values.get(1)).floatValue() : 0.0F;
                Matrix matrix = new Matrix();
                matrix.postTranslate(tx, ty);
                return matrix;
            }
        }else if (s.startsWith("scale("))
        {
            NumberList numbers = parseNumbers(s.substring(6));
            if (numbers.values.size() > 0)
            {
                float sx = (Float) numbers.values.get(0);
                // A missing y factor repeats x, so scale(2) doubles both axes.
                float sy = numbers.values.size() > 1 ? ((Float) numbers.values.get(1)).floatValue() : sx;
                Matrix matrix = new Matrix();
                matrix.postScale(sx, sy);
                return matrix;
            }
        }else if (s.startsWith("skewX("))
        {
            NumberList numbers = parseNumbers(s.substring(6));
            if (numbers.values.size() > 0)
            {
                float angle = (Float) numbers.values.get(0);
                Matrix matrix = new Matrix();
                // The skew factor is the tangent of the angle in degrees: skewX(45) gives factor
                // 1, shifting x by the full y value.
                matrix.postSkew((float) Math.tan(Math.toRadians(angle)), 0.0F);
                return matrix;
            }
        }else if (s.startsWith("skewY("))
        {
            NumberList numbers = parseNumbers(s.substring(6));
            if (numbers.values.size() > 0)
            {
                float angle = (Float) numbers.values.get(0);
                Matrix matrix = new Matrix();
                matrix.postSkew(0.0F, (float) Math.tan(Math.toRadians(angle)));
                return matrix;
            }
        }else if (s.startsWith("rotate("))
        {
            NumberList numbers = parseNumbers(s.substring(7));
            if (numbers.values.size() > 0)
            {
                float angle = (Float) numbers.values.get(0);
                float cx = 0.0F;
                float cy = 0.0F;
                // The centre is used only when at least three values are present; rotate(90, 10)
                // with two values turns about the origin.
                if (numbers.values.size() > 2)
                {
                    cx = (Float) numbers.values.get(1);
                    cy = (Float) numbers.values.get(2);
                }
                Matrix matrix = new Matrix();
                // Moving the centre to the origin, rotating and moving back turns about (cx, cy).
                // With rotate(90,10,0), the point (20,0) goes to (10,0), then (0,10), then
                // (10,10).
                matrix.postTranslate(-cx, -cy);
                matrix.postRotate(angle);
                matrix.postTranslate(cx, cy);
                return matrix;
            }
        }
        return null;
    }

	/**
	 * Public entry point; it records the context in the static field and decodes with both default
	 * sizes set to 0.
	 */
	public static DecodedPicture decode(Context context, InputStream inputStream)
	{
		PictureDecoder.context = context;
		return decode(inputStream, 0, 0);
	}

    /**
     * Decodes a SVG picture
     * @param inputStream the SVG picture stream
     * @return a decoded picture
     */
    private static DecodedPicture decode(InputStream inputStream, Integer width, Integer height)
    {
        // Every exception from setup, parsing or the handler is wrapped in the unchecked
        // PictureParseException, so callers see one exception type.
        try
        {
        	// Do parsing
            SAXParserFactory factory        = SAXParserFactory.newInstance();
            // Elements and attributes are matched by local name.
            factory.setNamespaceAware(true);
            SAXParser parser                = factory.newSAXParser();
            XMLReader reader                = parser.getXMLReader();
            // If the first setFeature is rejected, the second is not attempted. In either case the
            // SAXException is swallowed and parsing goes on with the parser's own settings.
            try
            {
                // Do not resolve external entities
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }catch (SAXException e)
            {
                // Features not supported by this parser
            }
            // Reset before the handler exists, so it starts from an empty list and index 0.
            PictureDecoder.elements = new ArrayList();
            PictureDecoder.currentIndex		= 0;
            
            final Picture pic  	   		= new Picture();
            PictureHandler handler		= new PictureHandler(pic, (byte) 0);
            DecodedPicture decoded; 

            // The default size comes from the width and height arguments, which are 0 and 0
            // through the public decode.
            handler.setDefaultSize(width, height);
            handler.reset();

            reader.setContentHandler(handler);
            // The SAX parse returns only after the handler has seen the whole document, so its
            // bounds and contentBounds are read afterwards.
            reader.parse(new org.xml.sax.InputSource(inputStream));

            decoded 		= new DecodedPicture(pic, handler.bounds);
            
            // An infinite top is taken as no content bounds. setContentBounds is then skipped, and
            // getContentBounds stays null.
            if (! Float.isInfinite(handler.contentBounds.top))
            {
            	decoded.setContentBounds(handler.contentBounds);
            }

            return decoded;

        }catch(Exception e)
        { 
            throw new PictureParseException(e);
        }
    }

    /**
     * Parses SVG path data
     *
     * @param s the path data
     * @return the path
     */
    static Path parsePath(String s)
    {
        // The PathReader's position is shared with every read below. lastX/lastY hold the current
        // point in absolute coordinates, subPathStart the last moveto point, and lastControl the
        // control point that S and T reflect.
        int length = s.length();
        PathReader reader = new PathReader(s);
        reader.skipWhitespace();
        Path path = new Path();
        // Starts as '\0', which is in no command list, so numbers before the first command letter
        // are consumed one character at a time and dropped.
        char lastCommand = '\0';
        float subPathStartY = 0.0F;
        float subPathStartX = 0.0F;
        float lastControlX = 0.0F;
        float lastY = 0.0F;
        float lastX = 0.0F;
        float lastControlY = 0.0F;

        // Each pass handles one command: either an explicit letter, consumed here, or an implicit
        // repeat where the number is left unread for the command's own nextFloat calls.
        while (reader.position < length)
        {
            char command = s.charAt(reader.position);
            switch (command)
            {
            case '+':
            case '-':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '.':
                // The reader is not advanced in these two branches, so the digit or sign stays to
                // be read as the first argument. 'm' - 1 is 'l' and 'M' - 1 is 'L', and
                // lastCommand keeps the moveto, so every further pair is a lineto too.
                if (lastCommand == 'm' || lastCommand == 'M')
                {
                    // Coordinates after a moveto are taken as lineto
                    command = (char) (lastCommand - 1);
                }else if ("cClLqQtTsSaAhHvV".indexOf(lastCommand) >= 0)
                {
                    // Repeat the previous command
                    command = lastCommand;
                }else
                {
                    // A number with no command to repeat, such as one after Z, is skipped one
                    // character at a time. That character becomes lastCommand, so the rest of the
                    // number is skipped the same way.
                    reader.advance();
                    lastCommand = command;
                }
                break;
            default:
                // Any other character is consumed and becomes lastCommand; characters that are not
                // path commands reach the default case below and draw nothing.
                reader.advance();
                lastCommand = command;
                break;
            }

            // Each case sets this. True keeps lastControl as this segment's control point; false
            // makes the check after the switch reset it to the current point.
            boolean curve;
            switch (command)
            {
            case 'A':
            case 'a':
                {
                    // Arcs take seven values; the two flags are read as floats and count as set
                    // when nonzero.
                    float rx = reader.nextFloat();
                    float ry = reader.nextFloat();
                    float angle = reader.nextFloat();
                    boolean largeArc = reader.nextFloat() != 0.0F;
                    boolean sweep = reader.nextFloat() != 0.0F;
                    float x = reader.nextFloat();
                    float y = reader.nextFloat();
                    // Relative arcs offset only the end point; radii and angle are used as given.
                    if (command == 'a')
                    {
                        x += lastX;
                        y += lastY;
                    }
                    arcTo(path, lastX, lastY, x, y, rx, ry, angle, largeArc, sweep);
                    lastX = x;
                    lastY = y;
                    curve = false;
                    break;
                }
            case 'C':
            case 'c':
                {
                    float x1 = reader.nextFloat();
                    float y1 = reader.nextFloat();
                    // The second control point is kept in lastControl so a following S or s can
                    // reflect it.
                    lastControlX = reader.nextFloat();
                    lastControlY = reader.nextFloat();
                    float x = reader.nextFloat();
                    float y = reader.nextFloat();
                    // Relative cubic points are all offset from the same start point, the one
                    // before this segment.
                    if (command == 'c')
                    {
                        x1 += lastX;
                        lastControlX += lastX;
                        x += lastX;
                        y1 += lastY;
                        lastControlY += lastY;
                        y += lastY;
                    }
                    path.cubicTo(x1, y1, lastControlX, lastControlY, x, y);
                    curve = true;
                    lastX = x;
                    lastY = y;
                    break;
                }
            case 'H':
            case 'h':
                {
                    float x = reader.nextFloat();
                    // Relative horizontal lines use rLineTo and change only lastX; lastY stays as
                    // it was.
                    if (command == 'h')
                    {
                        path.rLineTo(x, 0.0F);
                        lastX += x;
                        curve = false;
                        break;
                    }
                    path.lineTo(x, lastY);
                    lastX = x;
                    curve = false;
                    break;
                }
            case 'L':
            case 'l':
                {
                    float x = reader.nextFloat();
                    float y = reader.nextFloat();
                    // l offsets from the current point via rLineTo, and the tracked point moves by
                    // the same amount.
                    if (command == 'l')
                    {
                        path.rLineTo(x, y);
                        lastY += y;
                        lastX += x;
                        curve = false;
                        break;
                    }
                    path.lineTo(x, y);
                    curve = false;
                    lastX = x;
                    lastY = y;
                    break;
                }
            case 'M':
            case 'm':
                {
                    float x = reader.nextFloat();
                    float y = reader.nextFloat();
                    // A relative moveto at the start of the path is measured from (0, 0). Either
                    // form also becomes the start point that Z returns to.
                    if (command == 'm')
                    {
                        path.rMoveTo(x, y);
                        lastY += y;
                        lastX += x;
                        subPathStartX = lastX;
                        curve = false;
                        subPathStartY = lastY;
                        break;
                    }
                    path.moveTo(x, y);
                    curve = false;
                    lastY = y;
                    lastX = x;
                    subPathStartY = y;
                    subPathStartX = x;
                    break;
                }
            case 'Q':
            case 'q':
                {
                    // Keeps the control point so a following T or t can reflect it.
                    lastControlX = reader.nextFloat();
                    lastControlY = reader.nextFloat();
                    float x = reader.nextFloat();
                    float y = reader.nextFloat();
                    // The control point and end point of q are both offset from the point before
                    // this segment.
                    if (command == 'q')
                    {
                        lastControlX += lastX;
                        lastControlY += lastY;
                        x += lastX;
                        y += lastY;
                    }
                    path.quadTo(lastControlX, lastControlY, x, y);
                    curve = true;
                    lastX = x;
                    lastY = y;
                    break;
                }
            case 'S':
            case 's':
                {
                    // lastControl still holds the previous segment's control point; curve is also
                    // true after Q, T and Z, so their stored point is what gets reflected. After a
                    // non-curve segment it equals the current point, and the first control point
                    // collapses onto it. With lastX 10 and lastControlX 6, the reflection is 14.
                    float x2 = reader.nextFloat();
                    float y2 = reader.nextFloat();
                    float x = reader.nextFloat();
                    float y = reader.nextFloat();
                    if (command == 's')
                    {
                        x2 += lastX;
                        x += lastX;
                        y2 += lastY;
                        y += lastY;
                    }
                    // First control point is the reflection of the previous one
                    path.cubicTo(2.0F * lastX - lastControlX, 2.0F * lastY - lastControlY, x2, y2, x, y);
                    curve = true;
                    // Stored so a chained S can reflect this segment's second control point.
                    lastControlX = x2;
                    lastControlY = y2;
                    lastX = x;
                    lastY = y;
                    break;
                }
            case 'T':
            case 't':
                {
                    // After a non-curve segment the reflected control point equals the current
                    // point. The new control point is stored so a chained T reflects it in turn.
                    float x = reader.nextFloat();
                    float y = reader.nextFloat();
                    if (command == 't')
                    {
                        x += lastX;
                        y += lastY;
                    }
                    // The control point is the reflection of the previous one
                    lastControlX = 2.0F * lastX - lastControlX;
                    lastControlY = 2.0F * lastY - lastControlY;
                    path.quadTo(lastControlX, lastControlY, x, y);
                    curve = true;
                    lastX = x;
                    lastY = y;
                    break;
                }
            case 'V':
            case 'v':
                {
                    float y = reader.nextFloat();
                    // Relative vertical lines change only lastY; lastX stays as it was.
                    if (command == 'v')
                    {
                        path.rLineTo(0.0F, y);
                        lastY += y;
                        curve = false;
                        break;
                    }
                    path.lineTo(lastX, y);
                    lastY = y;
                    curve = false;
                    break;
                }
            case 'Z':
            case 'z':
                // After closing, the pen moves back to the subpath start so the next relative
                // command measures from there. Control point and current point are both set to
                // that start.
                path.close();
                path.moveTo(subPathStartX, subPathStartY);
                lastControlY = subPathStartY;
                lastControlX = subPathStartX;
                lastY = subPathStartY;
                lastX = subPathStartX;
                curve = true;
                break;
            default:
                curve = false;
                break;
            }

            // Only curve segments keep their control point; after lines, moves and arcs, S and T
            // reflect the current point itself.
            if (!curve)
            {
                lastControlY = lastY;
                lastControlX = lastX;
            }
            // Whitespace after each command's arguments is skipped before the next character is
            // examined.
            reader.skipWhitespace();
        }
        return path;
    }

    /**
     * Adds a SVG elliptical arc from x1,y1 to x2,y2, found from its centre as the SVG
     * specification's implementation notes give it
     */
    private static void arcTo(Path path, float x1, float y1, float x2, float y2, float rx, float ry, float angle, boolean largeArc, boolean sweep)
    {
        // Coincident end points draw nothing, which also keeps the denominator of k below from
        // being zero.
        if (x1 == x2 && y1 == y2)
        {
            return;
        }
        // A zero radius turns the arc into a straight line to the end point.
        if (rx == 0.0F || ry == 0.0F)
        {
            path.lineTo(x2, y2);
            return;
        }
        double cos = Math.cos(Math.toRadians(angle));
        double sin = Math.sin(Math.toRadians(angle));
        // The half-difference of the end points, rotated by -angle into the ellipse's own axes.
        // From (0,0) to (10,0) at angle 0, this is (-5, 0).
        double x1p = cos * (x1 - x2) / 2.0 + sin * (y1 - y2) / 2.0;
        double y1p = -sin * (x1 - x2) / 2.0 + cos * (y1 - y2) / 2.0;
        // Radii too small for the end points grow until they reach
        double scale = Math.max(1.0, Math.sqrt(x1p * x1p / (rx * rx) + y1p * y1p / (ry * ry)));
        // With rx = ry = 2 on that example, scale is sqrt(25/4) = 2.5, so both radii become 5,
        // just large enough to span the 10 units. Negative radii are made positive here.
        double rxs = Math.abs(rx) * scale;
        double rys = Math.abs(ry) * scale;
        // max(0, ...) keeps the root real when rounding makes the value slightly negative. The
        // sign picks one of the two possible centres: negative when largeArc equals sweep. With
        // radii 5 in the example, the numerator is 0, so k is 0 and the centre is the midpoint.
        double k = Math.sqrt(Math.max(0.0, (rxs * rxs * rys * rys - rxs * rxs * y1p * y1p - rys * rys * x1p * x1p)
                / (rxs * rxs * y1p * y1p + rys * rys * x1p * x1p))) * (largeArc == sweep ? -1.0 : 1.0);
        // The centre in the rotated frame, which is then rotated back and shifted by the midpoint
        // of the end points; the example gives (5, 0).
        double cxp = k * rxs * y1p / rys;
        double cyp = -k * rys * x1p / rxs;
        float cx = (float) (cos * cxp - sin * cyp + (x1 + x2) / 2.0);
        float cy = (float) (sin * cxp + cos * cyp + (y1 + y2) / 2.0);
        // Angles are measured on the unit circle after dividing by the radii, in degrees as
        // Path.arcTo expects. The example starts at atan2(0, -1) = 180 with extent 0 - 180 = -180.
        double start = Math.toDegrees(Math.atan2((y1p - cyp) / rys, (x1p - cxp) / rxs));
        double extent = Math.toDegrees(Math.atan2((-y1p - cyp) / rys, (-x1p - cxp) / rxs)) - start;
        // The extent's sign is forced to match the sweep flag; with sweep set, the example's -180
        // becomes 180.
        if (sweep && extent < 0.0)
        {
            extent += 360.0;
        }else if (!sweep && extent > 0.0)
        {
            extent -= 360.0;
        }
        // The path is turned so that the ellipse's axes lie along x and y while the arc is added.
        Matrix matrix = new Matrix();
        // Path.arcTo needs an axis-aligned oval. So the whole path, including segments already
        // added, is rotated by -angle about the centre, the arc is added, and everything is
        // rotated back by angle.
        matrix.setRotate(-angle, cx, cy);
        path.transform(matrix);
        path.arcTo(new RectF((float) (cx - rxs), (float) (cy - rys), (float) (cx + rxs), (float) (cy + rys)), (float) start, (float) extent);
        matrix.setRotate(angle, cx, cy);
        path.transform(matrix);
    }

    /**
     * Same lookup with no default, so a missing attribute yields null.
     */
    static Float getFloatAttribute(String name, Attributes atts)
    {
        return getFloatAttribute(name, atts, null);
    }
    
    /**
     * Returns defaultValue, which may be null, when the attribute is absent.
     */
    static Float getFloatAttribute(String name, Attributes atts, Float defaultValue)
    {
        final String value = getAttributeValue(name, atts);

        if (value != null)
        {
        	// Only a trailing "px" is stripped, so "12px" gives 12.0. Other units make
        	// Float.parseFloat throw NumberFormatException to the caller.
        	return Float.parseFloat(value.endsWith("px") ? value.substring(0, value.length()-2) : value);

        }else
        {
            return defaultValue;
        }
    }

    /**
     * Whitespace, comma and '-' separate numbers, and '-' (but not an exponent's) also starts the
     * next one, so "3-4" gives [3.0, -4.0]. Parsing stops at a path command letter or ')' and records
     * that index as the end.
     */
    static NumberList parseNumbers(String s)
	{
		// start marks where the current number begins; values collects Float objects.
		int length = s.length();
		int start = 0;
		ArrayList values = new ArrayList();
		boolean skipNext = false;

		// Scanning starts at index 1, so the first character is never treated as a separator and a
		// leading '-' stays in the first number.
		for (int i = 1; i < length; i++)
		{
			// The character right after a space, tab, newline or comma separator is passed over
			// unchecked and becomes the first character of the next number. This is how "1,-2"
			// keeps its minus sign and gives [1.0, -2.0].
			if (skipNext)
			{
				skipNext = false;
				continue;
			}

			char c = s.charAt(i);
			switch (c)
			{
			case '\t':
			case '\n':
			case ' ':
			case ',':
			case '-':
				if (c == '-' && (s.charAt(i - 1) == 'e' || s.charAt(i - 1) == 'E'))
				{
					// The sign of an exponent, as in "1e-3", stays in its number.
					break;
				}
				// On '-' the sign begins the next number, so start stays on it; on other
				// separators the next number starts after the separator.
				String number = s.substring(start, i);
				if (number.trim().length() > 0)
				{
					values.add(Float.parseFloat(number));
					if (c == '-')
					{
						start = i;
					}
					else
					{
						start = i + 1;
						skipNext = true;
					}
				}
				else
				{
					// A blank piece moves start on by only one character. Blanks left at the front
					// of a later piece do no harm, because Float.parseFloat trims surrounding
					// whitespace.
					start++;
				}
				break;

			case 's':
			case 'S':
			case 't':
			case 'T':
			case 'm':
			case 'M':
			case 'l':
			case 'L':
			case 'h':
			case 'H':
			case 'v':
			case 'V':
			case 'c':
			case 'C':
			case 'q':
			case 'Q':
			case 'a':
			case 'A':
			case 'z':
			case 'Z':
			case ')':
				// A path command letter or ')' ends the list: the piece before it is added and its
				// index returned, relative to the string passed in. For "10)" the values are
				// [10.0] and the end is 2.
				number = s.substring(start, i);
				if (number.trim().length() > 0)
				{
					values.add(Float.parseFloat(number));
				}
				return new NumberList(values, i);
			}
		}
		{
			// With no terminator, the remaining text is parsed leniently: a piece Float.parseFloat
			// rejects is dropped, and the end becomes the string's length.
			String last = s.substring(start);
			if (last.length() > 0)
			{
				try
				{
					values.add(Float.parseFloat(last));
				}
				catch (NumberFormatException ex)
				{
					// Not a number, ignore
				}
	
				start = s.length();
			}
		}

		return new NumberList(values, start);
	}

    /**
     * Parses the numbers of a given attribute if it exists
     *
     * @param name the attribute name
     * @param atts the attributes
     * @return the numbers, null if the attribute doesn't exist
     */
    static NumberList getNumberListAttribute(String name, Attributes atts)
    {
        // The first attribute whose local name matches is parsed. Bad numbers before a terminator
        // still throw from parseNumbers.
        final int count = atts.getLength();

        for (int i=0; i<count; i++)
        {
            if (atts.getLocalName(i).equals(name))
            {
                return parseNumbers(atts.getValue(i));
            }
        }

        return null;
    }

    /**
     * Returns a given attribute value if it exists
     *
     * @param name the attribute name
     * @param atts the attributes
     * @return the attribute value, null if it doesn't exists
     */
    static String getAttributeValue(String name, Attributes atts)
    {
        // Matching uses the local name only, so a namespace prefix plays no part, and the first
        // attribute with that name wins.
        final int count= atts.getLength();

        for (int i=0; i<count; i++)
        {
            if (atts.getLocalName(i).equals(name) == true)
            {
                return atts.getValue(i);
            }
        }

        return null;
    }

}

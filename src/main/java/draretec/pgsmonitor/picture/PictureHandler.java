package draretec.pgsmonitor.picture;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that records the shapes of a SVG document into a picture
 */
final class PictureHandler extends DefaultHandler
{
    /**
     * The picture recorded into
     */
    private final Picture picture;

    /**
     * The recording canvas, null until the svg element starts
     */
    private Canvas canvas = null;

    /**
     * The paint for fills and strokes
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The transforms of the open elements, the innermost last
     */
    private final ArrayList<Matrix> matrices = new ArrayList<Matrix>();

    /**
     * The picture size used when the svg element gives none
     */
    private int defaultWidth = 0;
    private int defaultHeight = 0;

    /**
     * The SVG view box, null if the svg element has none
     */
    RectF bounds = null;

    /**
     * The bounds of what was drawn; the top stays infinite while nothing is
     */
    RectF contentBounds = null;

    // The byte parameter is unused
    PictureHandler(Picture picture, byte b)
    {
        this.picture = picture;
    }

    /**
     * Sets the picture size used when the svg element gives none
     */
    final void setDefaultSize(Integer width, Integer height)
    {
        this.defaultWidth = width;
        this.defaultHeight = height;
    }

    /**
     * Clears the state of a previous document
     */
    final void reset()
    {
        this.bounds = null;
        this.contentBounds = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        this.matrices.clear();
        this.matrices.add(new Matrix());
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
    {
        // Every element may carry a transform, which holds until its end.
        final Matrix matrix = new Matrix(this.matrices.get(this.matrices.size() - 1));
        final String transform = PictureDecoder.getAttributeValue("transform", atts);
        final Matrix local = transform != null ? PictureDecoder.parseTransform(transform) : null;
        if (local != null)
        {
            matrix.preConcat(local);
        }
        this.matrices.add(matrix);

        Path path = null;
        if (localName.equals("svg"))
        {
            startPicture(atts);

        }else if (localName.equals("path"))
        {
            path = PictureDecoder.parsePath(PictureDecoder.getAttributeValue("d", atts));

        }else if (localName.equals("rect"))
        {
            final float x = PictureDecoder.getFloatAttribute("x", atts, 0.0F);
            final float y = PictureDecoder.getFloatAttribute("y", atts, 0.0F);
            final float rx = PictureDecoder.getFloatAttribute("rx", atts, PictureDecoder.getFloatAttribute("ry", atts, 0.0F));
            final float ry = PictureDecoder.getFloatAttribute("ry", atts, rx);
            path = new Path();
            path.addRoundRect(new RectF(x, y, x + PictureDecoder.getFloatAttribute("width", atts, 0.0F),
                    y + PictureDecoder.getFloatAttribute("height", atts, 0.0F)), rx, ry, Path.Direction.CW);

        }else if (localName.equals("circle"))
        {
            path = new Path();
            path.addCircle(PictureDecoder.getFloatAttribute("cx", atts, 0.0F), PictureDecoder.getFloatAttribute("cy", atts, 0.0F),
                    PictureDecoder.getFloatAttribute("r", atts, 0.0F), Path.Direction.CW);

        }else if (localName.equals("ellipse"))
        {
            final float cx = PictureDecoder.getFloatAttribute("cx", atts, 0.0F);
            final float cy = PictureDecoder.getFloatAttribute("cy", atts, 0.0F);
            final float rx = PictureDecoder.getFloatAttribute("rx", atts, 0.0F);
            final float ry = PictureDecoder.getFloatAttribute("ry", atts, 0.0F);
            path = new Path();
            path.addOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW);

        }else if (localName.equals("line"))
        {
            path = new Path();
            path.moveTo(PictureDecoder.getFloatAttribute("x1", atts, 0.0F), PictureDecoder.getFloatAttribute("y1", atts, 0.0F));
            path.lineTo(PictureDecoder.getFloatAttribute("x2", atts, 0.0F), PictureDecoder.getFloatAttribute("y2", atts, 0.0F));

        }else if (localName.equals("polyline") || localName.equals("polygon"))
        {
            final NumberList points = PictureDecoder.getNumberListAttribute("points", atts);
            path = new Path();
            for (int i = 0; i + 1 < points.values.size(); i += 2)
            {
                if (i == 0)
                {
                    path.moveTo((Float) points.values.get(i), (Float) points.values.get(i + 1));
                }else
                {
                    path.lineTo((Float) points.values.get(i), (Float) points.values.get(i + 1));
                }
            }
            if (localName.equals("polygon"))
            {
                path.close();
            }
        }

        if (path != null)
        {
            drawPath(path, matrix, new StyleAttributes(atts, (byte) 0));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        this.matrices.remove(this.matrices.size() - 1);
        if (localName.equals("svg"))
        {
            this.picture.endRecording();
        }
    }

    /**
     * Starts recording at the size of the view box, else of the width and height attributes
     *
     * @param atts the svg element's attributes
     */
    private void startPicture(Attributes atts)
    {
        final NumberList viewBox = PictureDecoder.getNumberListAttribute("viewBox", atts);
        if (viewBox != null && viewBox.values.size() == 4)
        {
            final float x = (Float) viewBox.values.get(0);
            final float y = (Float) viewBox.values.get(1);
            this.bounds = new RectF(x, y, x + (Float) viewBox.values.get(2), y + (Float) viewBox.values.get(3));
            this.canvas = this.picture.beginRecording((int) Math.ceil(this.bounds.width()), (int) Math.ceil(this.bounds.height()));
            this.canvas.translate(-x, -y);
        }else
        {
            this.canvas = this.picture.beginRecording(
                    (int) Math.ceil(PictureDecoder.getFloatAttribute("width", atts, (float) this.defaultWidth)),
                    (int) Math.ceil(PictureDecoder.getFloatAttribute("height", atts, (float) this.defaultHeight)));
        }
    }

    /**
     * Draws a shape with its fill and stroke, and adds it to the content bounds
     *
     * @param path the shape in its own coordinates
     * @param matrix the shape's transform
     * @param style the shape's attributes
     */
    private void drawPath(Path path, Matrix matrix, StyleAttributes style)
    {
        path.transform(matrix);
        final RectF shapeBounds = new RectF();
        path.computeBounds(shapeBounds, true);
        this.contentBounds.set(Math.min(this.contentBounds.left, shapeBounds.left), Math.min(this.contentBounds.top, shapeBounds.top),
                Math.max(this.contentBounds.right, shapeBounds.right), Math.max(this.contentBounds.bottom, shapeBounds.bottom));

        // Without a fill the shape is filled black; "none" and unknown colours fill nothing.
        final Integer fill = style.getAttribute("fill") == null ? Integer.valueOf(0) : style.getColor("fill");
        if (fill != null)
        {
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(0xFF000000 | fill);
            this.canvas.drawPath(path, this.paint);
        }
        final Integer stroke = style.getColor("stroke");
        if (stroke != null)
        {
            final Float strokeWidth = style.getFloat("stroke-width");
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(matrix.mapRadius(strokeWidth != null ? strokeWidth : 1.0F));
            this.paint.setColor(0xFF000000 | stroke);
            this.canvas.drawPath(path, this.paint);
        }
    }
}

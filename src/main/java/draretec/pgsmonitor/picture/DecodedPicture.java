package draretec.pgsmonitor.picture;

import android.graphics.Picture;
import android.graphics.RectF;

/**
 * Decoded Picture object, wrapping an Android {@link Picture}
 */
public final class DecodedPicture
{
    /**
     * The picture object
     */
    private Picture picture = null;

    /**
     * The SVG view bounds
     */
    private RectF bounds = null;

    /**
     * The content bounds 
     */
    private RectF contentBounds = null;

    /**
     * Creates a new instance
     *
     * @param picture the Android picture
     * @param bounds the SVG view bounds
     */
    DecodedPicture(Picture picture, RectF bounds)
    {
        this.picture = picture;
        this.bounds = bounds;
    }

    /**
     * Returns the picture
     *
     * @return the picture
     */
    public final Picture getPicture()
    {
        return this.picture;
    }

    /**
     * Sets the content bounds
     *
     * @param bounds the content bounds
     */
    final void setContentBounds(RectF bounds)
    {
        // Set by the decoder only when the content top is finite.
        this.contentBounds = bounds;
    }

    /**
     * Returns the SVG view bounds
     *
     * @return the SVG view bounds, can be null
     */
    public final RectF getBounds()
    {
        return this.bounds;
    }

    /**
     * Returns the content bounds
     *
     * @return the content bounds, can be null
     */
    public final RectF getContentBounds()
    {
        // Stays null unless setContentBounds was called.
        return this.contentBounds;
    }
}

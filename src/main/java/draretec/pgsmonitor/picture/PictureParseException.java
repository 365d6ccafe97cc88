package draretec.pgsmonitor.picture;

/**
 * SVG parse exception
 */
public final class PictureParseException extends RuntimeException
{
    /**
     * Creates a new runtime exception with the specific cause
     *
     * @param e the Exception that caused this exception
     */
    public PictureParseException(Throwable e)  
    {
        // Unchecked, so callers of decode are not forced to catch it.
        super(e);
    }
}

package draretec.pgsmonitor.picture;

/**
 * Steps through the numbers of SVG path data
 */
final class PathReader
{
    /**
     * The path data
     */
    private final String data;

    /**
     * The index of the next character to read
     */
    int position = 0;

    /**
     * Creates a new instance
     *
     * @param data the path data
     */
    PathReader(String data)
    {
        this.data = data;
    }

    /**
     * Moves past one character
     */
    final void advance()
    {
        this.position++;
    }

    /**
     * Moves past whitespace and commas
     */
    final void skipWhitespace()
    {
        while (this.position < this.data.length() && (Character.isWhitespace(this.data.charAt(this.position)) || this.data.charAt(this.position) == ','))
        {
            this.position++;
        }
    }

    /**
     * Reads the next number: an optional sign, digits with at most one point, and an optional
     * exponent. "3-4" and "0.5.5" are each read as two numbers.
     *
     * @return the number
     */
    final float nextFloat()
    {
        skipWhitespace();
        final int start = this.position;
        final int length = this.data.length();
        boolean point = false;

        if (this.position < length && (this.data.charAt(this.position) == '+' || this.data.charAt(this.position) == '-'))
        {
            this.position++;
        }
        while (this.position < length)
        {
            final char c = this.data.charAt(this.position);
            if (c == '.' && !point)
            {
                point = true;
            }else if (c == 'e' || c == 'E')
            {
                this.position++;
                if (this.position < length && (this.data.charAt(this.position) == '+' || this.data.charAt(this.position) == '-'))
                {
                    this.position++;
                }
                point = true;
                continue;
            }else if (c < '0' || c > '9')
            {
                break;
            }
            this.position++;
        }
        // A malformed number throws NumberFormatException to the caller.
        return Float.parseFloat(this.data.substring(start, this.position));
    }
}

package draretec.pgsmonitor.picture;

import org.xml.sax.Attributes;

/**
 * Style attributes based on the style attribute
 */
final class StyleAttributes
{
    /**
     * The attributes
     */
    Attributes attributes = null;

    /**
     * The style attributes
     */
    StyleProperties style = null;

    /**
     * The current color
     */
    private Integer currentColor = 0;

    /**
     * Creates a new instance
     *
     * @param attributes the attributes
     */
    private StyleAttributes(Attributes attributes)
    {
        this.attributes = attributes;
        final String styleString = PictureDecoder.getAttributeValue("style", attributes);

        if (styleString != null)
        {
            // Properties in the style attribute are parsed once, here.
            this.style = new StyleProperties(styleString, (byte) 0);
        }
    }

    // The byte parameter is unused
    StyleAttributes(Attributes attributes, byte b)
    {
        this(attributes);
    }

    /**
     * Returns a style attribute
     *
     * @param name the name
     * @return the attribute, null if it doesn't exist
     */
    public final String getAttribute(String name)
    {
        String value = null;

        // A property in style takes precedence over a plain attribute with the same name.
        if (this.style != null)
        {
            value = this.style.getValue(name);
        }

        if (value == null)
        {
            value = PictureDecoder.getAttributeValue(name, attributes);
        }

        return value; 
    }

    /**
     * Returns a color style
     *
     * @param name the name
     * @return the attribute, null if it doesn't exist
     */
    public final Integer getColor(String name)
    {
        // Unknown names and invalid hex give null. currentColor is left as it was, because it is
        // assigned only after a successful parse.
        Integer colorValue = null;
        String value = getAttribute(name);

        if (value != null)
        {
            try
            {
                if (value.startsWith("#"))
                {
                    // "#rrggbb" is parsed as hex with no alpha byte, "#rgb" as "#rrggbb"; every
                    // color resolved here becomes the later "currentColor".
                    final String hex = value.substring(1);
                    colorValue = this.currentColor = Integer.parseInt(hex.length() == 3 ? hex.replaceAll(".", "$0$0") : hex, 16);

                }else if (value.compareTo("currentColor") == 0)
                {
                    // The last color resolved through this instance, or 0 if none has been
                    // resolved yet.
                    colorValue = this.currentColor;

                }else if (value.compareTo("black") == 0)
                {
                    colorValue = this.currentColor = 0x000000;

                }else if (value.compareTo("white") == 0)
                {
                    colorValue = this.currentColor = 0xFFFFFF;

                }else if (value.compareTo("gray") == 0)
                {
                    colorValue = this.currentColor = 0x888888;

                }else if (value.compareTo("red") == 0)
                {
                    colorValue = this.currentColor = 0xFF0000;

                }else if (value.compareTo("green") == 0)
                {
                    colorValue = this.currentColor = 0x00FF00;

                }else if (value.compareTo("blue") == 0)
                {
                    colorValue = this.currentColor = 0x0000FF;

                }else if (value.compareTo("cyan") == 0)
                {
                    colorValue = this.currentColor = 0x00FFFF;
                }

            }catch (NumberFormatException e)
            {
                // Ignore
            }
        }
        return colorValue;
    }

    /**
     * Returns a float value
     *
     * @param name the name
     * @return the attribute, null if it doesn't exist
     */
    public final Float getFloat(String name)
    {
        Float floatValue = null;
        String value = getAttribute(name);

        if (value != null)
        {
            try
            {
                // There is no "px" stripping here, so "12px" gives null.
                floatValue = Float.parseFloat(value);

            }catch (NumberFormatException e)
            {
                // Ignore
            }
        }
        return floatValue;
    }
}

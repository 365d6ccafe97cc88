package draretec.pgsmonitor.picture;

import java.util.HashMap;

/**
 * The properties of a style attribute, "name:value;name:value"
 */
final class StyleProperties
{
    /**
     * The values by property name
     */
    private final HashMap<String, String> values = new HashMap<String, String>();

    // The byte parameter is unused
    StyleProperties(String style, byte b)
    {
        for (String property : style.split(";"))
        {
            final int colon = property.indexOf(':');
            if (colon > 0)
            {
                this.values.put(property.substring(0, colon).trim(), property.substring(colon + 1).trim());
            }
        }
    }

    /**
     * Returns a property value
     *
     * @param name the property name
     * @return the value, null if the style doesn't have it
     */
    final String getValue(String name)
    {
        return this.values.get(name);
    }
}

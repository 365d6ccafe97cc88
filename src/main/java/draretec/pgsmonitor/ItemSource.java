/*
 * Declares the contract for views holding keyed string items: they can be filled, edited and read
 * by key, bound to a PGSSource, and identified by a type code.
 */
package draretec.pgsmonitor;

import android.graphics.drawable.Drawable;

public interface ItemSource {
	public abstract void addItem(String itemValue, int id, Drawable icon);
	
	public abstract void setSource(PGSSource source);
	
	public abstract void removeItem(String key);
	
	public abstract int setValue(String key, String value);
	
	public abstract int getTypeCode();
	
	public abstract void clear();
	
	public abstract String getValue(String key);
	
}

/*
 * Numbers from PictureDecoder.parseNumbers plus the index where parsing stopped.
 */
package draretec.pgsmonitor.picture;

import java.util.ArrayList;

final class NumberList
{
	ArrayList values;
	private int end;
	
	public NumberList(ArrayList values, int end)
	{
		this.values = values;
		this.end = end;
	}
}

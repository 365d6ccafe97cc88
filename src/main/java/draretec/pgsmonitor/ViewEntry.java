/*
 * Mutable holder pairing a view with a position and timestamp, tied to one PGSCommand.
 */
package draretec.pgsmonitor;

import android.view.View;

public final class ViewEntry {
	public View view;
	public int position;
	public long timestamp;
	
	final PGSCommand command;
	
	public ViewEntry(PGSCommand inCommand)
	{
		command = inCommand;
	}
}

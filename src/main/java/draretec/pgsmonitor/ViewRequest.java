/*
 * Records one view waiting for an image: its tag for lookup, the index passed to addItem, and
 * optionally the view itself.
 */
package draretec.pgsmonitor;

import android.view.View;

final class ViewRequest {

	final ImageRequestTable owner;

	public String tagName;
	public int index;
	public View view;	

	public ViewRequest(final ImageRequestTable owner, final String tagName, final int index, final View view)
	{
		this.owner = owner;
		this.tagName = tagName;
		this.index = index;
		this.view = view;
	}
};

package draretec.pgsmonitor;

import android.view.View;

/**
 * A view waiting for an image, with its tag name and index.
 */
final class ViewRequest {

	final ImageRequestTable owner;

	public String fileName;
	public int value;
	public View view;	

	public ViewRequest(final ImageRequestTable _owner, final String _description, final int _index, final View _view)
	{
		owner = _owner;
		fileName = _description;
		value = _index;
		view = _view;
	}
};

package draretec.pgsmonitor;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;

/**
 * One entry per file name; drawable stays null until an update arrives or stays null if it fails.
 */
final class ImageEntry {

	// アクセスするためのポインタ
	final ImageRequestTable owner;

	/* キー */
	public String fileName;

	/* 有効なビットマップデータ - 正しくない場合は nullになる */
	public Drawable drawable;

	/* この保存先ファイル名を待ち受けしているViewの一覧 */
	public ArrayList /* ViewRequest */requests;

	public ImageEntry(final ImageRequestTable _owner, final String _fileName, final Drawable _drawable)
	{
		owner = _owner;
		fileName = _fileName;
		drawable = _drawable;
		requests = null;
	}

	public ImageEntry(final ImageRequestTable _owner, final String _file_name, final String _description, final int _ras_index, final View _view)
	{
		owner = _owner;
		fileName = _file_name;
		drawable = null;
		requests = null;
		// Creates the list with this first request, so the count starts at 1.
		addRequest(_description, _ras_index, _view);
	}

	/* リクエスト追加 - 追加後の待ち受け数を返す */
	public final int addRequest(final String _description, final int _index, final View _view)
	{
		if (null == requests) {
			requests = new ArrayList();
		}
		final ViewRequest newrequest = new ViewRequest(owner, _description, _index, _view);
		requests.add(newrequest);
		return(requests.size());
	}
};

/*
 * Holds one image keyed by file name, with its loaded drawable and the views still waiting for it.
 * ImageRequestTable creates it either already loaded or seeded with a first waiting request.
 */
package draretec.pgsmonitor;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;

final class ImageEntry {

	// アクセスするためのポインタ
	final ImageRequestTable owner;

	/* キー */
	public String fileName;

	/* 有効なビットマップデータ - 正しくない場合は nullになる */
	public Drawable drawable;

	/* この保存先ファイル名を待ち受けしているViewの一覧 */
	public ArrayList /* ViewRequest */requests;

	public ImageEntry(final ImageRequestTable owner, final String fileName, final Drawable drawable)
	{
		this.owner = owner;
		this.fileName = fileName;
		this.drawable = drawable;
		requests = null;
	}

	public ImageEntry(final ImageRequestTable owner, final String fileName, final String tagName, final int index, final View view)
	{
		this.owner = owner;
		this.fileName = fileName;
		drawable = null;
		requests = null;
		addRequest(tagName, index, view);
	}

	/* リクエスト追加 - 追加後の待ち受け数を返す */
	public final int addRequest(final String tagName, final int index, final View view)
	{
		// The waiting list is created on first use. The returned size tells the table whether this
		// was the first waiter: 1 means a fetch must be sent, anything larger means one is already
		// pending.
		if (null == requests) {
			requests = new ArrayList();
		}
		requests.add(new ViewRequest(owner, tagName, index, view));
		return(requests.size());
	}
};

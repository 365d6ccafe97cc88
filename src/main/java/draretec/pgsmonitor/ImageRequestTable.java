/*
 * Keeps a linear list of image entries keyed by file name, linking views that ask for images with
 * the image data that arrives later. addRequest registers a waiting view and says whether a fetch
 * must be sent. updateEntry stores the drawable, hands a copy to each waiting view through
 * ItemSource, then clears the waiting list. getDrawable returns copies of images already loaded.
 * Every lookup compares names exactly and stops at the first match.
 */
package draretec.pgsmonitor;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

public final class ImageRequestTable {
	
	// アクセスするためのポインタ
	final TcpConnection owner;

	ArrayList /* ImageEntry */entries;
		
	public ImageRequestTable(final TcpConnection owner) {

		this.owner = owner;
		entries = new ArrayList();
	}
	
	/**
	 * Returns null both when no entry has the name and when the entry is still waiting for its
	 * image. Otherwise it returns a new drawable built from the stored one's constant state, not
	 * the stored object.
	 */
	public final Drawable getDrawable(final String fileName)
	{
		Drawable ret = null;
		for (int i = 0; i < entries.size(); i++) {
			if (0 == ((ImageEntry)entries.get(i)).fileName.compareTo(fileName)) {
				final Drawable stored = ((ImageEntry)entries.get(i)).drawable;
				if (null != stored){
					//複製を返す
					ret = stored.getConstantState().newDrawable();
				}
				break;
			}
		}
		return(ret);
	}
	
	/**
	 * There is no check for an existing name. A second entry with the same name is never reached
	 * by lookups, because they stop at the first match.
	 */
	public final void addEntry(final String fileName, Drawable drawable) {
		entries.add(new ImageEntry(this, fileName, drawable));
	}
	
	public final void updateEntry(final String fileName, final Drawable drawable, final boolean thumbnail) {
		Log.v("PG@TcpConnection:", String.format("UpdateRequest in file:%s", fileName));
		boolean hit = false;
		for (int i = 0; i < entries.size(); i++) {
			// Thumbnails are stored under a prefixed key: with fileName "a.png" and thumbnail
			// true, only the entry "-thumb-:a.png" matches.
			final ImageEntry entry = ((ImageEntry)entries.get(i));
			//子の場合は -thumb-: を付けたキーで照合する
			if(0 == entry.fileName.compareTo(thumbnail ? "-thumb-:"+fileName : fileName)){
				entry.drawable = drawable;
				if(null != entry.requests){
					for(int cnt = 0;cnt < entry.requests.size();cnt++){
						//待ち受けているViewを更新
						final ViewRequest request = ((ViewRequest)entry.requests.get(cnt));
						// Only requests that carry a tag are served. The view is found by tag, but
						// a view held in the request takes precedence over the one found.
						if(null != request.tagName){
							View view = owner.findTaggedView(request.tagName);
							if(null != request.view){
								//依頼時と不整合
								if(view != request.view){
									Log.e("DEBUGING",String.format("あっちゃいけないエラー(%s)見つかったViewが違ってる！！",request.tagName));
								}
								view = request.view;
							}
							if(null != view){
								//イメージにドローアブルを設定する
								Log.v("PG@TcpConnection:", String.format("UpdateRequest update! file:%s", fileName));
								//ラスタアイテム
								ItemSource itemSource = ((ItemSource)view);
									
								// A null drawable still notifies the view, passing the request
								// index plus 10 and no image. The name passed to addItem is the
								// unprefixed one, even for thumbnails.
								if(null != drawable){
									//複製を渡す
									Drawable copy = drawable.getConstantState().newDrawable();
									itemSource.addItem(fileName, request.index, copy);
								}else{
									//NGイメージ相当を設定
									itemSource.addItem(fileName, request.index+10 ,null);
								}
								view.requestLayout();
							}else{
								Log.e("DEBUGING",String.format("あってほしくないエラー(%s)",request.tagName));
							}
						}
					}
					// After serving, the list is dropped, so the next addRequest for this name
					// gets a count of 1 and sends a fresh request.
					entry.requests = null;
				}
				hit = true;
				break;
			}
		}
		if(true == hit){
			Log.v("PG@TcpConnection:", String.format("UpdateRequest out file:%s", fileName));
		}else{
			Log.v("PG@TcpConnection:", String.format("UpdateRequest ng file:%s", fileName));
		}
	}
	
	/**
	 * Returns true when the caller must send a request: the name is new, or its entry has no
	 * waiters left. A second waiter on the same name gets false. An entry that already holds a
	 * drawable still returns true for its first new waiter.
	 */
	public final boolean addRequest(final String fileName, final String tagName, final int index, final View view) {
		boolean sendRequest;
		
		for (int i = 0; i < entries.size(); i++) {
			if (0 == ((ImageEntry)entries.get(i)).fileName.compareTo(fileName)) {
				final int count = ((ImageEntry)entries.get(i)).addRequest(tagName, index, view);
				if (1 == count) {
					//リクエスト送信必要
					sendRequest = true;
				} else {
					//既に要求済なのでリクエスト送信不要
					sendRequest = false;
					Log.e("PG@TcpConnection:", String.format("AppendRequest 既に待受けがいるのでリクエストの必要なし file:%s name:%s cnt:%d", fileName, tagName, count));
				}
				return(sendRequest);
			}
		}
		//リクエストテーブルに登録
		entries.add(new ImageEntry(this, fileName, tagName, index, view));
		return(true);
	}
};

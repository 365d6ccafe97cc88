package draretec.pgsmonitor;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

/**
 * Maps file names to images and to the views waiting for them; entries are matched by exact name,
 * first match wins.
 */
public final class ImageRequestTable {
	
	// アクセスするためのポインタ
	final TcpConnection owner;

	ArrayList /* ImageEntry */entries;
		
	public ImageRequestTable(final TcpConnection _owner) {

		owner = _owner;
		entries = new ArrayList();
	}
	
	/**
	 * Returns a new Drawable from the stored one's constant state so callers do not share state;
	 * null if the name is unknown or has no image yet.
	 */
	public final Drawable getDrawable(final String _filename)
	{
		Drawable ret = null;
		for (int i = 0; i < entries.size(); i++) {
			if (0 == ((ImageEntry)entries.get(i)).fileName.compareTo(_filename)) {
				final Drawable rets = ((ImageEntry)entries.get(i)).drawable;
				if (null != rets){
					//複製を返す
					ret = rets.getConstantState().newDrawable();
				}
				break;
			}
		}
		return(ret);
	}
	
	public final void addEntry(final String _file_name, Drawable _drawable) {
		final ImageEntry entry = new ImageEntry(this, _file_name, _drawable);
		entries.add(entry);
	}
	
	public final void updateEntry(final String _file_name, final Drawable _drawable, final boolean _child) {
		Log.v("PG@TcpConnection:", String.format("UpdateRequest in file:%s", _file_name));
		boolean hit = false;
		for (int i = 0; i < entries.size(); i++) {
			final ImageEntry entry = ((ImageEntry)entries.get(i));
			//子の場合は -thumb-: を付けたキーで照合する
			if(0 == entry.fileName.compareTo(_child ? "-thumb-:"+_file_name : _file_name)){
				entry.drawable = _drawable;
				if(null != entry.requests){
					for(int cnt = 0;cnt < entry.requests.size();cnt++){
						//待ち受けているViewを更新
						final ViewRequest _request = ((ViewRequest)entry.requests.get(cnt));
						if(null != _request.fileName){
							View _view = owner.findTaggedView(_request.fileName);
							if(null != _request.view){
								//依頼時と不整合
								if(_view != _request.view){
									Log.e("DEBUGING",String.format("あっちゃいけないエラー(%s)見つかったViewが違ってる！！",_request.fileName));
								}
								// A view given with the request overrides the one found by tag.
								_view = _request.view;
							}
							if(null != _view){
								//イメージにドローアブルを設定する
								Log.v("PG@TcpConnection:", String.format("UpdateRequest update! file:%s", _file_name));
								//ラスタアイテム
								ItemSource _rview = ((ItemSource)_view);
									
								if(null != _drawable){
									//複製を渡す
									Drawable rets = _drawable.getConstantState().newDrawable();
									_rview.addItem(_file_name, _request.value, rets);
								}else{
									//NGイメージ相当を設定
									_rview.addItem(_file_name, _request.value+10 ,null);
								}
								_view.requestLayout();
							}else{
								Log.e("DEBUGING",String.format("あってほしくないエラー(%s)",_request.fileName));
							}
						}
					}
					// Requests are cleared once served, so later updates for this name replace
					// only the image.
					entry.requests = null;
				}
				hit = true;
				break;
			}
		}
		if(true == hit){
			Log.v("PG@TcpConnection:", String.format("UpdateRequest out file:%s", _file_name));
		}else{
			Log.v("PG@TcpConnection:", String.format("UpdateRequest ng file:%s", _file_name));
		}
	}
	
	/**
	 * Returns true only for the first waiter on a name, meaning the caller must send the request;
	 * later waiters are queued.
	 */
	public final boolean addRequest(final String _req_file_name, final String _tagид, final int _rasind, final View _view) {
		boolean reqta;
		
		for (int i = 0; i < entries.size(); i++) {
			if (0 == ((ImageEntry)entries.get(i)).fileName.compareTo(_req_file_name)) {
				final int renum = ((ImageEntry)entries.get(i)).addRequest(_tagид, _rasind, _view);
				if (1 == renum) {
					//リクエスト送信必要
					reqta = true;
				} else {
					//既に要求済なのでリクエスト送信不要
					reqta = false;
					Log.e("PG@TcpConnection:", String.format("AppendRequest 既に待受けがいるのでリクエストの必要なし file:%s name:%s cnt:%d", _req_file_name, _tagид, renum));
				}
				return(reqta);
			}
		}
		//リクエストテーブルに登録
		final ImageEntry addentry = new ImageEntry(this, _req_file_name, _tagид, _rasind, _view);
		entries.add(addentry);
		return(true);
	}
};

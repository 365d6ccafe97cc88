/*
 * Keeps one TCP socket to a server, its connection settings and a process-wide image cache, and
 * resolves image and JSON resources for views. loadDrawables and openJsonFile first try the cache
 * or the app's private files. Missing or expired files are then either requested from the server
 * as GETFILE commands (download mode 0) or fetched over HTTP from baseUrl; assets, URIs and
 * external storage are read directly. Server replies are later decoded through loadImage into the
 * shared ImageRequestTable. The readBusy flag serializes file reads. connect, disconnect,
 * startPolling and stopPolling manage the socket and the TcpReadThread, and report through the
 * handler with messages 500 and 510.
 */
package draretec.pgsmonitor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * TCP/HTTP 通信クラス
 */
public final class TcpConnection {
	/** 通信用ソケット */
	Socket socket = null;

	/** 送信ストリーム */
	OutputStream outputStream = null;

	/** 実行フラグ */
	boolean running = false;

	/** ダウンロードモード */
	private int downloadMode;
	private String password;
	private String userName;
	/** 接続先ホストアドレス */
	private String host = "192.168.0.1";
	/** 接続先ポート番号 */
	private int port = 5000;
	/** ダイアログへのアクセス用 */
	private IpAddressDialog settingsDialog = null;
	public boolean dirty = false;

	/** 親アクティビティ */
	public Activity activity = null;
	/** メッセージの受け取り口 */
	public Handler handler = null;

	private final String logTag = "PG@TcpConnection:";

	/** セッションID */
	private String sessionId = null;

	/** リソース名からDrawableへのキャッシュテーブル */
	static private ImageRequestTable drawableCache = null;

	/** 接続失敗回数 */
	int failCount = 0;

	int pendingRequests = 0;

	/** ファイル読み取り処理中フラグ */
	public boolean readBusy = false;

	public boolean verbose = false;

	/** リソース取得用のベースURL */
	static String baseUrl = "http://192.168.0.1:80/resources";

	//TCP/IPインターフェース用のスレッド
	private static Thread pollingThread = null;

	/**
	 * コンストラクタ
	 */
	public TcpConnection() {
		android.util.Log.v(logTag, "construct TcpConnection");
		// The cache is static, so only the first instance builds it and becomes its owner; later
		// instances reuse that table.
		this.createDrawableCache();
	}

	/**
	 * 指定したソースからリソースを取得する
	 * @param context コンテキスト（親アクティビティ）
	 * @param src ソース種別
	 * @param baseUrl ベースURL
	 * @param filename ファイル名
	 * @param sizes [0]:ソース全体の幅[1]:ソース全体の高さ
	 * @return 読み込んだドローアブル（失敗時は null）
	 */
	static private Drawable loadDrawableFromSource(Context context, int src, String baseUrl, String filename, int[] sizes) {
		// Example: baseUrl "img" and filename "a.png" give "img/a.png"; with a null baseUrl the
		// filename alone is used.
		String uri;
		if (baseUrl != null) {
			uri = new StringBuilder(baseUrl).append("/").append(filename).toString();
		} else {
			uri = filename;
		}
		Drawable drawable = null;
		try {
			String type;
			InputStream is = null;

			// Source 0 opens the app-private file by filename and ignores baseUrl. Source 1 opens
			// an asset, source 2 dispatches on the URI scheme, and 3 or any other value reads from
			// the external storage root.
			switch (src) {
			case 0:/* ローカルファイルアクセス */
				{
					is = new FileInputStream(context.getFileStreamPath(filename));
				}
				break;
			case 1:/* assets フォルダからアクセス */
				{
					is = context.getResources().getAssets().open(uri);
					break;
				}
			case 2: /* URIの解析からデータ取得 */
				{
					Uri u = Uri.parse(uri);
					String scheme = u.getScheme();
					// content and android.resource URIs leave the stream null, so the method
					// returns null for them.
					if (scheme.compareToIgnoreCase(ContentResolver.SCHEME_CONTENT) == 0 || scheme.compareToIgnoreCase(ContentResolver.SCHEME_ANDROID_RESOURCE) == 0) {
						/* ContentProvider経由 */
						/* ※未実装 */
					} else if (scheme.compareToIgnoreCase(ContentResolver.SCHEME_FILE) == 0) { /* ファイル */
						is = context.getContentResolver().openInputStream(u);
					} else if (scheme.compareToIgnoreCase("ftp") == 0 | scheme.compareToIgnoreCase("http") == 0) { /* HTTP */
						// http and ftp resources are first saved as a private file named filename,
						// then read back like source 0.
						if (downloadFile(context, uri, filename)) {
							/* ローカルファイルにHTTPダウンロード後、再読み込み */
							is = new FileInputStream(context.getFileStreamPath(filename));
						} else {
							/* エラー */
							is = null;
						}
					}
					break;
				}
			case 3: /* 特に設定が無ければSDカードのルートに置かれたファイルを取り出す */
			default:
				{
					is = new FileInputStream(new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append("/").append(uri).toString());
					break;
				}
			}
			// Returning here leaves sizes and the cache untouched.
			if (is == null) {
				return null;
			}

			//Svgリソースファイルの場合
			int dp = filename.indexOf(".");
			// The type is everything after the first dot: "btn.9.png" gives "9.png" and "a.b.png"
			// gives "b.png". A leading dot, as in ".png", gives "".
			type = dp > 0 ? filename.substring(dp + 1) : "";
			// SVG and canvas files produce no drawable, but their stream is still closed below.
			if (type.compareToIgnoreCase("svg") == 0
					|| type.compareToIgnoreCase("canvas") == 0) {
				/* SVG/CANVAS は読み込まない */
			} else {
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				int dp2 = filename.indexOf(".");
				type = dp2 > 0 ? filename.substring(dp2 + 1) : "";
				if (bitmap != null) {
					// sizes keep the largest width and height seen across calls, whereas the
					// cache-hit path in loadDrawables adds the sizes together.
					sizes[0] = Math.max(sizes[0], bitmap.getWidth());
					sizes[1] = Math.max(sizes[1], bitmap.getHeight());

					if (type.compareToIgnoreCase("9.png") == 0) {
						byte[] c = bitmap.getNinePatchChunk();
						NinePatch np = new NinePatch(bitmap, c, null);
			            NinePatchDrawable d = new NinePatchDrawable(np);
						// The entry is keyed by filename as given; callers pass the "-@-" cache
						// name when that form is needed.
						drawableCache.addEntry(filename, d);
						drawable = d;
					} else {
						BitmapDrawable b = new BitmapDrawable(bitmap);
						b.setFilterBitmap(false);
						drawableCache.addEntry(filename, b);
						drawable = b;
					}
				}
			}

			try{
				is.close();
			} catch (FileNotFoundException e) {
				Log.e("PG@TcpConnection:", "05File not found.");
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("PG@TcpConnection:", "I/O error.");
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			Log.e("PG@TcpConnection:", "05File not found.");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("PG@TcpConnection:", "I/O error.");
			e.printStackTrace();
		}
		return drawable;
	}

	/**
	 * 標準設定の画像を取り出す
	 * @param context コンテキスト（親アクティビティ）
	 * @param resourceUri ベースURL
	 * @param filename ファイル名
	 * @param sizes [0]:ソース全体の幅[1]:ソース全体の高さ
	 * @return 読み込んだドローアブル（失敗時は null）
	 */
	static private Drawable loadDefaultDrawable(Context context, String resourceUri, String filename, int[] sizes) {
		// Source 3 reads external-storage-root/resourceUri/filename.
		return loadDrawableFromSource(context, 3, resourceUri, filename, sizes);
	}

	/**
	 * テキストリソースファイルを読み込む
	 * @param context コンテキスト（親アクティビティ）
	 * @param filename リソースファイル名
	 * @return 読み込んだテキスト（失敗時は null）
	 */
	public static String readAssetText(Context context, String filename) {
		String result=null;
		AssetManager as = context.getResources().getAssets();
		String[] res = null;
		int count = 0;
		try {
			//Assetsフォルダにこのファイルが有るか確認
	        res = as.list("");
			for (count = 0; count < res.length; count++) {
				if (res[count].compareTo(filename) == 0) {
					break;
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
	    }
		// count equals res.length when no name matched, and res is null when listing failed;
		// either way nothing is read.
		if (res != null && count < res.length) {
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = null;
			try {
				try {
			        InputStream is = as.open(filename);
			        reader = new BufferedReader(new InputStreamReader(is));
			        String line;
			        while ((line = reader.readLine()) != null) {
			            // Every line gets "\n" appended, so a non-empty result always ends with a
			            // newline, even if the file did not. An empty file yields "".
			            sb.append(line + "\n");
			        }
				}
				finally {
					if (reader!=null) {
						reader.close();
					}
				}
				result = sb.toString();
			}
			catch (IOException e) {
				//読込み失敗は下でログに出す
			}
		}
		if (result == null) {
			Log.e("PG@TcpConnection:", String.format("「%s」をAssetsフォルダから読込み出来ませんでした。", filename));
		}
		return result;
	}

	public static void putDrawable(String filename, Drawable drawable) {
		// Stores the drawable in the shared cache through addEntry; putDrawableOverwrite uses
		// updateEntry and passes the thumbnail flag.
		drawableCache.addEntry(filename, drawable);
	}

	public static void putDrawableOverwrite(String filename, Drawable drawable, boolean thumbnail) {
		drawableCache.updateEntry(filename, drawable, thumbnail);
	}

	private Bitmap readFileBitmap(String fileName, boolean sampling) {
		Bitmap b = null;
		// Waits in 100 ms steps until no other read holds readBusy. readFileText uses the same
		// flag, so the two methods take turns.
		while (this.readBusy) {
			try {
				//ファイルを独占するように処理を送らせる
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		this.readBusy = true;
		InputStream is = null;
		try
		{
			android.util.Log.v("PG@TcpConnection:", "ReadFileBitmap:" + fileName);
			is = activity.openFileInput(fileName);
			// A full decode is tried first. Running out of memory switches to the sampled path,
			// and the stream is reopened because the failed decode consumed it.
			if (sampling == false){
				try {
					android.util.Log.v("PG@TcpConnection:", "decodeStream in");
					b = BitmapFactory.decodeStream(is);
					android.util.Log.v("PG@TcpConnection:", "decodeStream out");
				} catch (OutOfMemoryError e) {
					android.util.Log.e("PG@TcpConnection:", "catch OutOfMemoryError");
					sampling = true;
				}
				is.close();
				if (sampling == true) {
					//縮小用にサイズを読むため開き直す
					is = activity.openFileInput(fileName);
				}
			}
			if (sampling == true) {
				//４分の１サンプリング
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// This first pass reads only the image dimensions, without allocating pixels.
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, opt);
				opt.inSampleSize = 2;
				//画像サイズが512を越えていたら画像を縮小
				if (opt.outHeight > 512 || opt.outWidth > 512) {
					int dimension; if (opt.outWidth > opt.outHeight) {
						//x
						dimension=512;
						// Sample size is the shorter side divided by 512, rounded. Example:
						// 2048x1536 gives round(1536/512) = 3, which BitmapFactory rounds down to
						// a power of two, 2. 1000x200 gives round(0.39) = 0, treated as 1, so no
						// reduction. Images within 512 on both sides keep the default 2.
						opt.inSampleSize = Math.round((float)opt.outHeight/dimension);
					} else {
						//y
						dimension=512;
						opt.inSampleSize = Math.round((float)opt.outWidth/dimension);
					}
				}
				opt.inJustDecodeBounds = false;
				// The bounds pass consumed the stream, so the file is opened again for the real
				// decode.
				is.close();
				is = activity.openFileInput(fileName);
				try {
					b = BitmapFactory.decodeStream(is, null, opt);
				} catch(Exception e) {
					android.util.Log.e("PG@TcpConnection:", "ReadFileBitmap:" + e.toString());
				}
				is.close();
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// Cleared after success and after caught I/O errors, so a missing file does not block
		// later reads.
		this.readBusy = false;
		return b;
	}

	/**
	 * ファイルをダウンロードする
	 * @param context ダウンロードしたファイルを書き込む先（ローカルファイルシステム）のコンテキスト
	 * @param strURL ダウンロード元URL
	 * @param filename 保存ファイル名（呼び出し元が読み込む名前）
	 * @return true:1バイト以上ダウンロードできた
	 */
	private static boolean downloadFile(Context context, String strURL, String filename) {
		boolean result = false;
		try {
			android.util.Log.v("PG@TcpConnection:", "HTTP接続開始 ");
			URL url = new URL(strURL);
			URLConnection conn = url.openConnection();
			// The response Date header in milliseconds, or 0 when the server sent none. It later
			// becomes the saved file's modification time.
			long mtime = conn.getDate();
			// ダウンロードファイルの受け取りイメージ
			InputStream is = conn.getInputStream();

			// ローカルに保存するストリーム
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			// ダウンロードしたデータの一時ストレージ
			byte[] buffer = new byte[1024];
			result = false;
			// ダウンロードしたデータをファイルに書き込む
			for(;;) {       // 無限ループ
				int len = is.read(buffer, 0, 1024);
				if(len < 0) break;
				fos.write(buffer, 0, len);
				// result becomes true only after at least one byte is written. An empty response
				// still creates the file but returns false.
				result = true;
			}
			// ストリームを閉じる
			is.close();
			fos.close();
			//ダウンロードしたファイルに対しファイルのmtimeを上書き
			File f = context.getFileStreamPath(filename);
			// Callers treat a local file as fresh only while its modification time is later than
			// the current time, so this timestamp decides when the file is requested again.
			f.setLastModified(mtime);
		} catch (FileNotFoundException e) {
			String message = e.getMessage();
			if (message == null) {
				message = "HTTP:File Not Found.";
			}
			Log.e("PG@TcpConnection:", "06" + message);
			e.printStackTrace();
		} catch (MalformedURLException e) {
			String message = e.getMessage();
			if (message == null) {
				message = "HTTP:Malformed URL.";
			}
			Log.e("PG@TcpConnection:", "07" + message);
			e.printStackTrace();
		} catch (IOException e) {
			String message = e.getMessage();
			if (message == null) {
				message = "HTTP:IO Error.";
			}
			Log.e("PG@TcpConnection:", "08" + message);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * イメージをキャッシュから外す
	 * @param filename キャッシュのファイル名
	 */
	public static void clearCacheEntry(String filename) {
		// Every entry whose name matches exactly keeps its place in the table but loses its
		// drawable.
		for(int i=0; i<drawableCache.entries.size(); i++) {
			if (((ImageEntry)drawableCache.entries.get(i)).fileName.compareTo(filename) == 0) {
				((ImageEntry)drawableCache.entries.get(i)).drawable = null;
			}
		}
	}

	public static String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * すべてのイメージデータを開放
	 */
	public static void clearCache() {
		drawableCache.entries = null;
		// Replaces the entry list with a new empty one; everything previously in entries is
		// dropped.
		drawableCache.entries = new ArrayList<ImageEntry>();
	}

	/**
	 * 内部リソースキャッシュテーブルを作成
	 */
	private synchronized void createDrawableCache() {
		// Runs once per process; later calls only log.
		if (drawableCache == null) {
			android.util.Log.v("PG@TcpConnection:", "CreateDrawableCache");
			drawableCache = new ImageRequestTable(this);
		} else {
			android.util.Log.v("PG@TcpConnection:", "already CreateDrawableCache");
		}
	}

	/**
	 * 接続されているかを確認
	 * @return true:接続している
	 */
	private boolean isConnected() {
		return this.socket != null && this.socket.isConnected() && !this.socket.isClosed();
	}

	/**
	 * ソース指定からドローアブルリソースを取得
	 *
	 * @param context コンテキスト（親アクティビティ）
	 * @param tagName Name tag of the view that waits for the images
	 * @param v 追加タグ用ビュー
	 * @param source ソース種別
	 * @param drawables 戻り値格納配列
	 * @param sizes アタッチする画像全体の幅・高さ
	 * @param option リクエストに付加するパラメータ
	 * @return すべてキャッシュ済みなら件数、種別0なら未取得の件数、それ以外は取得できた件数
	 */
	public final int loadDrawables(
			Context context,
			String tagName,
			View v,
			PGSSource source,
			Drawable[] drawables,
			int[] sizes,
			String option) {
		int result = 0;
		String file;
		StringBuilder commands = new StringBuilder("{'Commands':[");
		int requestCount = 0;
		int length = source.getFileCount();

		boolean hasOption = false;
		String newOption = "";
		if (option != null) {
			if (option.indexOf("THUMBNAIL") != -1) {
				hasOption = true;
				newOption = ",'Option':'THUMBNAIL'";
			}
		}

		//キャッシュに登録されているドローアブルを取得
		length = Math.min(length, drawables.length);
		for (int i=0; i<length; i++) {
			// Slashes become "-@-" to form the cache and private-file name, e.g. "img/a.png"
			// becomes "img-@-a.png"; thumbnails add the prefix, giving "-thumb-:img-@-a.png".
			file = source.getFile(i).replaceAll("/", "-@-");
			if (hasOption) {
				file = "-thumb-:" + file;
			}
			Drawable d = drawableCache.getDrawable(file);
			//キャッシュに登録されている場合は直接取り出す
			if (d != null) {
				// Each cache hit adds its size to sizes. A nine-patch contributes its minimum
				// size.
				if (d instanceof BitmapDrawable) {
					sizes[0] += ((BitmapDrawable)d).getBitmap().getWidth();
					sizes[1] += ((BitmapDrawable)d).getBitmap().getHeight();
				} else if (d instanceof NinePatchDrawable) {
					NinePatchDrawable drawable = (NinePatchDrawable)d;

					sizes[0] += drawable.getMinimumWidth();
					sizes[1] += drawable.getMinimumHeight();
				}
				drawables[i] = d;
				result++;
			}
		}

        // If even one file is missing, result is reset and every file goes through the source path
        // again. Drawables already taken from the cache stay in the array unless overwritten.
        if (result != length) {
			int type = source.getType();
			result = 0;
			switch (type) {
			case 0:
			{	/* キャッシュディレクトリからアクセス */
				for (int i=0; i<length; i++) {
					file = source.getFile(i);
					//キャッシュディレクトリにファイルが有るか確認
					String cacheFile = file.replaceAll("/", "-@-");
					File f = context.getFileStreamPath(cacheFile);
					// When the private file is missing, mode 0 asks the server, and any other mode
					// downloads from baseUrl.
					if (f.exists() == false) {
						/* ローカルにファイルが無い場合はサーバーモードに合わせて読み込む */
						if (this.downloadMode == 0) {
							/* 接続先へリクエストを出す */
							if (isConnected()) {
								if (hasOption) {
									cacheFile = "-thumb-:" + cacheFile;
								}
								// A command is appended only when addRequest accepts the request
								// for this view and index. The thumbnail key goes to the table,
								// while the command carries the original path.
								if (this.drawableCache.addRequest(cacheFile, tagName, i, v)) {
									String s;
									// The comma goes before every command except the first,
									// keeping the list well-formed.
									if (requestCount++ > 0) {
										commands.append(",");
									}
									s = String.format("{'Command':'GETFILE','File':'%s'%s%s}", file, getSessionParam(), newOption);
									commands.append(s);
								}
							} else {
								// Shown once for each missing file while disconnected.
								Toast.makeText(context, "エラー：接続されていないため、ファイルをダウンロードできません。", Toast.LENGTH_LONG).show();
							}
						} else {
							/* 指定されたロケーションからファイルを取得 */
							if (downloadFile(context, getBaseUrl() + "/" + file, cacheFile)) {
								drawables[i] = loadDrawableFromSource(context, 0, null, cacheFile, sizes);
							} else {
								Toast.makeText(context, "エラー：ファイルのダウンロードに失敗しました。", Toast.LENGTH_LONG).show();
							}
						}
					} else {
						int fileSize = (int)f.length();
						long lastModified = f.lastModified();
						String date;
						// A local file is used only while its modification time lies in the
						// future. Otherwise its length and time go to the server so it can decide
						// whether to resend.
						if ((new Date()).getTime() < lastModified) {
							/* ローカルキャッシュから読み込み*/
							drawables[i] = loadDrawableFromSource(context, 0, null, cacheFile, sizes);
						} else {
							/* 接続先へ再取得を要求 */
							if (isConnected()) {
								if (hasOption) {
									cacheFile = "-thumb-:" + cacheFile;
								}
								if (this.drawableCache.addRequest(cacheFile, tagName, i, v)) {
									SimpleDateFormat f2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									// Formatted in the device's default time zone, e.g.
									// "2020-01-02 03:04:05" style.
									date = f2.format(new Date(lastModified)); // 日付をフォーマットに従って変換
									String s;
									if (requestCount++ > 0) {
										commands.append(",");
									}
									s = String.format("{'Command':'GETFILE','File':'%s','Length':%d,'Date':'%s'%s%s}", file, fileSize, date, getSessionParam(), newOption);
									commands.append(s);
								}
							} else {
								Toast.makeText(context, "エラー：接続されていないため、ファイルの有効期限を確認できません。", Toast.LENGTH_LONG).show();
							}
						}
					}
					// For source type 0, result counts the slots still empty; the drawables
					// requested from the server arrive later through loadImage.
					if (drawables[i] == null) {
						//未取得の件数を数える
						result++;
					}
				}
				if (requestCount > 0) {
					// The whole batch goes to the handler as one message 533 string, e.g.
					// "{'Commands':[{...},{...}]}", instead of being written to the socket here.
					Message msg = this.handler.obtainMessage(533, (commands.append("]}").toString()));
					this.handler.sendMessage(msg);
				}
				break;
			}
			case 1: //リソースフォルダからアクセス
				for (int i=0; i<length; i++) {
					//アセットからアクセス
					drawables[i] = loadDrawableFromSource(context, 1, source.getUri(), source.getFile(i), sizes);
					if (drawables[i] != null) {
						result++;
					}
				}
				break;
			case 2: //URIからアクセス
				for (int i=0; i<length; i++) {
					drawables[i] = loadDrawableFromSource(context, 2, source.getUri(), source.getFile(i), sizes);
					if (drawables[i] != null) {
						result++;
					}
				}
				break;
			/* default:
			 * others images set via default url
			 */
			default:
				{
					for (int i=0; i<length; i++) {
						drawables[i] = loadDefaultDrawable(context, source.getUri(), source.getFile(i), sizes);
						if (drawables[i] != null) {
							result++;
						}
					}
				}
				break;
			}
        }
        return result;
	}

	/**
	 * Loads only the first file of the source. It returns the text when it is available locally,
	 * or null after sending a GETFILE request or when every attempt fails.
	 */
	public final String openJsonFile(Context context, PGSSource source) {
		String str = null;
		String file = source.getFile(0);
		android.util.Log.v("PG@TcpConnection:", "OpenJsonFile:" + file);
		if (file != null) {
			int type = source.getType();
			switch (type) {
			case 0:
			    {
				// The same "-@-" naming and future-mtime freshness rule as loadDrawables applies
				// here.
				String cacheFile = file.replaceAll("/", "-@-");
				File f = context.getFileStreamPath(cacheFile);
				if (f.exists() == false) {
					if (this.downloadMode == 0) {
						//ローカルにファイルが無いときはリクエストを出す
						if (isConnected()) {
							String s = String.format("{'Command':'GETFILE','File':'%s'%s}", file, getSessionParam());
							// Unlike loadDrawables, the request is written straight to the socket,
							// and the method returns null.
							sendCommand("GETFILE", s);
						} else {
							// When disconnected, an asset carrying the cache name serves as a
							// fallback.
							str = readAssetText(context, cacheFile);
						}
					} else {
						if (downloadFile(context, baseUrl + "/" + file, cacheFile)) {
							//ダウンロードに成功
							File f2 = context.getFileStreamPath(cacheFile);
							if (f2.exists()) {
								str = readFileText(cacheFile, (int)f2.length());
							}
						}
					}
				} else {
					int fileSize = (int)f.length();
					long lastModified = f.lastModified();
					if ((new Date()).getTime() < lastModified) {
						/* ローカルキャッシュから読み込み*/
						str = readFileText(cacheFile, fileSize);
					} else {
						/* 接続先へ再取得を要求 */
						if (isConnected()) {
							SimpleDateFormat f2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String date = f2.format(new Date(lastModified)); // 日付をフォーマットに従って変換
							String s = String.format("{'Command':'GETFILE','File':'%s','Length':%d,'Date':'%s'%s}", file, fileSize, date, getSessionParam());
							sendCommand("GETFILE", s);
						} else {
							str = readAssetText(context, cacheFile);
						}
					}
				}
				break;
			    }
			case 1:
			    {
				/* assets フォルダからアクセス */
				str = readAssetText(context, file);
				if (str == null) {
					if (this.downloadMode == 0) {
						//ローカルにファイルが無いときはリクエストを出す
						if (isConnected()) {
							String s = String.format("{'Command':'GETFILE','File':'%s'%s}", file, getSessionParam());
							sendCommand("GETFILE", s);
						}
					} else {
						String cacheFile = file.replaceAll("/", "-@-");
						if (downloadFile(context, baseUrl + "/" + file, cacheFile)) {
							//ダウンロードに成功
							File f = context.getFileStreamPath(cacheFile);
							if (f.exists()) {
								str = readFileText(cacheFile, (int)f.length());
							}
						}
					}
				}
				break;
			    }
			}
		}
		// Source types other than 0 and 1 return null.
		return str;
	}

	// ローカルファイルからString形式でテキストを読み込む
	public final String readFileText(String filename, int size) {
		String result;
		// Shares readBusy with readFileBitmap to wait for other reads.
		while (this.readBusy) {
			try {
				//ファイルを独占するように処理を送らせる
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		this.readBusy = true;
		InputStream is = null;
		try
		{
			is = activity.openFileInput(filename);
			byte[] buffer = new byte[size + 1];
			// A single read of at most size bytes, where size normally comes from the file length
			// cast to int.
			is.read(buffer, 0, size);
			is.close();
			// The buffer keeps one extra zero byte, and it is decoded too, so the returned string
			// ends with a NUL character.
			buffer[size] = '\0';
			result = new String(buffer, "UTF-8");
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			result = null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = null;
		}

		this.readBusy = false;
		return result;
	}

	// 設定値をロードする
	public final void loadSettings() {
		// Requires showSettings to have created the dialog. The session id is cleared so that the
		// next command carries no id from the old settings.
		this.userName = this.settingsDialog.getUserName();
		this.password = this.settingsDialog.getPassword();
		this.downloadMode = this.settingsDialog.getConnectionType();
		this.host = this.settingsDialog.getTcpAddress();
		TcpConnection.baseUrl = this.settingsDialog.getUri();
		this.port = this.settingsDialog.getTcpPort();
		this.sessionId = null;
		this.settingsDialog.dismiss();
	}

	// 設定画面を表示
	public final void showSettings(Context context, View.OnClickListener listener) {
		// The dialog is built once and refilled with the current values on every call.
		if (this.settingsDialog == null) {
			this.settingsDialog = new IpAddressDialog(context);
		}
		this.settingsDialog.setValues(
				listener,
				this.userName,
				this.password,
				this.downloadMode,
				this.host,
				this.port,
				TcpConnection.baseUrl);
		this.settingsDialog.show();
	}

	public final void setHost(String host) {
		// Changing the host invalidates the session id.
		this.host = host;
		this.sessionId = null;
	}

	public final void sendCommand(String tag, String command) {
		// Without a connected socket and an output stream, the command is silently dropped.
		if (socket != null && socket.isConnected()  && this.outputStream != null) {
			try {
				// The frame is allocated as n+4 bytes, but only STX, the UTF-8 bytes and ETX are
				// written, which is n+2. Example: "AB" gives a 6-byte array with STX at 0, the
				// bytes at 1 and 2, ETX at 3, and 4 bytes sent.
				byte[] frame = new byte[command.getBytes("UTF-8").length + 2 + 2];
				int index = 0;
				// STX + コマンド + ETX
				frame[index++] = 0x02;
				System.arraycopy(command.getBytes("UTF-8"), 0, frame, index, command.getBytes("UTF-8").length);
				index = frame.length - 3;
				frame[index++] = 0x03;
		        this.outputStream.write(frame, 0, index);
		        // tag is used only in this log line, and the command text is cut to 200
		        // characters.
		        Log.v(logTag, String.format("コマンド送信（%s）：%s", tag, command.substring(0, command.length()>200?200:command.length())));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike loadSettings, this leaves the session id and the dialog untouched.
	 */
	public final void applySettings(String userName, String password, int downloadMode, String host, int port, String uri) {
		this.userName = userName;
		this.password = password;
		this.downloadMode = downloadMode;
		this.host = host;
		this.port = port;
		TcpConnection.baseUrl = uri;
	}

	public final void loadImage(String filename, boolean thumbnail) {
		int dp = filename.indexOf(".");
		String type = dp > 0 ? filename.substring(dp + 1) : "";

		// The thumbnail flag doubles as the sampling flag, so thumbnails are always decoded
		// downsampled.
		Bitmap bitmap = readFileBitmap(filename, thumbnail);
		if (bitmap != null) {
			if (type.compareToIgnoreCase("9.png") == 0) {
				byte[] c = bitmap.getNinePatchChunk();
				NinePatch np = new NinePatch(bitmap, c, null);
				NinePatchDrawable d = new NinePatchDrawable(np);
				drawableCache.updateEntry(filename, d, thumbnail);
			} else {
				BitmapDrawable d = new BitmapDrawable(bitmap);
				d.setFilterBitmap(false);
				drawableCache.updateEntry(filename, d, thumbnail);
			}
		} else {
			//読み込みエラーだったことを記録する
			drawableCache.updateEntry(filename, null, false);
		}
	}

	//ゲッター・セッター群
	public final String getUserName() { return userName; }
	public final void setSessionId(String sessionId) { this.sessionId = sessionId; }

	public final View findTaggedView(String tag) {
		// Searches the view tree under the view with id 2345678; it returns null when no activity
		// is attached.
		return activity==null?null:findViewByTag(activity.findViewById(2345678), tag);
	}

	private View findViewByTag(View v, String tag) {
		String s = (String)v.getTag();
		// A depth-first, pre-order search that returns the first view whose String tag equals tag.
		// A null tag never matches.
		if ((s==null) || tag==null || tag.compareTo(s) != 0) {
			View result = null;

			if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) v;

				for (int i = 0; i < g.getChildCount(); i++) {
					result = findViewByTag(g.getChildAt(i), tag);

					if (result != null) {
						return result;
					}
				}
			}

			return null;
		}

		return v;
	}

	public final String getPassword() {
		return password;
	}

	public final int getDownloadMode() {
		return downloadMode;
	}

	public final String getHost() {
		return host;
	}

	public final int getPort() {
		return port;
	}

	public final void resetSession() {
		// Clears the session, closes the socket and restarts the failure count.
		this.sessionId = null;
		this.disconnect();
		this.failCount = 0;
	}

	public final void checkConnection() {
		// The failure count is reset whenever no live connection exists.
		if (socket==null || socket.isConnected() == false || socket.isClosed()) {
			this.failCount = 0;
		}
	}

	public final void startPolling() {
		// running prevents a second reader thread. The thread is held in a static field, so it is
		// shared by every instance.
		if (running == false) {
			running = true;
			pollingThread = new TcpReadThread(this);
			pollingThread.start();
		}
	}

	public final void stopPolling() {
		// Requires an earlier startPolling, because pollingThread is otherwise null.
		running = false;
		this.disconnect();
		pollingThread.interrupt();
	}

	public final String getSessionParam() {
		// Example: session "abc" gives ",'SessionId':'abc'", while a null or empty id gives "".
		// The result is placed inside a command object.
		return (sessionId!=null && sessionId.length() > 0) ? String.format(",'SessionId':'%s'", sessionId) : "";
	}

	public final void connect() {
		Log.v(logTag, "接続を開始します");
		try {
			// The socket is created lazily and reused.
			if (socket == null) {
				socket = new Socket();
			}

			if (socket.isClosed() || socket.isConnected() == false) {
				InetSocketAddress isa = new InetSocketAddress(host, port);
                // A closed socket cannot connect again, so this throws. The catch then runs
                // disconnect, which drops the socket so that the next call creates a new one.
                socket.connect(isa, 5000);			// タイムアウト　五秒
				if (this.handler != null) {
					handler.sendMessage(handler.obtainMessage(500, "TCP通信:接続開始！"));
				}
                Log.v(logTag, "TCP通信:接続開始！");
			}
		} catch (Exception e) {
			// Each failed attempt increments failCount and sends message 510 with the error text.
			disconnect();
			failCount++;
			String message = "TCP通信:接続エラー:" + e.getMessage();
			if (this.handler != null) {
				handler.sendMessage(handler.obtainMessage(510, message));
			}
			Log.v(logTag, message);
		}
	}

	public final void disconnect () {
		try {
			if (socket != null) {
				// The output stream is closed before the socket.
				if (this.outputStream != null) {
					this.outputStream.close();
					this.outputStream = null;
				}
				if (socket.isConnected()) {
					socket.close();
					// The session id and message 500 apply only when the socket was connected. The
					// socket reference is dropped either way.
					this.sessionId = null;
					if (this.handler != null) {
						handler.sendMessage(handler.obtainMessage(500, "TCP通信:切断しました。"));
					}
					Log.v(logTag, "TCP通信:切断しました。");
				}
				socket = null;
			}
		} catch(Exception e) {
			// If closing throws, the socket keeps its value and message 510 is sent instead.
			String message = "TCP通信:切断エラー:" + e.getLocalizedMessage();
			if (this.handler != null) {
				handler.sendMessage(handler.obtainMessage(510, message));
			}
			Log.e(logTag, "04" + message);
		}
	}
}

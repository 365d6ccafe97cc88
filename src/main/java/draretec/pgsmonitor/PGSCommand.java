/*
 * Turns JSON command frames from the server, or from bundled assets, into Android screens, popups,
 * sounds and replies, and keeps the client side of the session. `onReceive` splits a frame into
 * single commands and `parseCommand` dispatches each one. Handlers such as `showDialog`,
 * `updateView`, `handleFile` and `buildCondition` change the views or send HELLO, CHANGE,
 * KEEPALIVE, CONDITION or UPDATE strings back through the shared `TcpConnection`. Screens form a
 * stack in `dialogs`, and each screen's view is kept so `closeDialog` or a Parcel restore can show
 * it again. `setActivity` must run before commands arrive, because it creates the DEFINE cache,
 * the tone generator and the connection's handler. The static helpers at the end turn style
 * strings such as colors, gravity, padding and margins into view settings.
 */
package draretec.pgsmonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.ParseException;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import draretec.pgsmonitor.Objects.MonitorSettings;
import draretec.pgsmonitor.Objects.PGSRadioButton;

/**
 * State must survive a Parcel round trip: `writeToParcel` and the `Parcel` constructor have to
 * write and read the same fields in the same order, or every later value is read into the wrong
 * field.
 */
public class PGSCommand implements Parcelable {

	private final String logTag = "PG@PGSCommand:";
	/**
	 * Maps a DEFINE name to its replayable `{'Commands':[...]}` text. It is created only in
	 * `setActivity`, so `handleCommand` by name and DEFINE both need that call first.
	 */
	private HashMap cache;

	public TcpConnection connection;

	MonitorSettings settings;
	/**
	 * Set through `setScreenSize`, which never leaves 0. Sent as the resolution in HELLO, and used
	 * as the upper bound that padding and margin sums must stay under.
	 */
	public int screenWidth;
	public int screenHeight;
	/**
	 * Chooses `'Type':'MOBILE'` or `'Type':'PAD'` in the HELLO handshake.
	 */
	private boolean mobile;
	private ToneGenerator toneGenerator;
	/**
	 * Feeds `nextName`, and is reset to 1 by every OPEN command, so generated names restart for
	 * each opened file.
	 */
	private int nameCounter;
	/**
	 * JSON text of the most recent OnTimer from a DIALOG or POPUP, stays null until one arrives. A
	 * TIMER command does nothing while it is null.
	 */
	private String timerCommand;
	/**
	 * Most recently built popup. NOTIFY and popup UPDATEs search it for the layout with id
	 * 1234567.
	 */
	public AlertDialog popupDialog;
	/**
	 * Pixel size of the `dot_size` dimension read in `setActivity`. `getScale` divides it by 100,
	 * so 150 gives 1.5.
	 */
	public int densityPercent;
	public int dpi;
	public static int baseWidth, baseHeight; // 親ダイアログ幅・高さ(dot)

	/**
	 * Stack of screens in the order they were shown. `last()` is the screen on display and the
	 * name sent as `DialogName`; SPLASH is never pushed.
	 */
	public DialogList dialogs;

	/**
	 * Matches a value starting with `$NAME(args)`: group 1 is the word characters, group 2
	 * everything up to the last `)`. For `$OBJ(Edit1,Text)` the groups are `OBJ` and `Edit1,Text`.
	 */
	private Pattern commandPattern;
	/** 状態保存後の終了ではセッションを残す */
	private boolean saved = false;
	public PGSCommand(Context context) {

		Log.v(logTag, "construct PGSCommand");

		cache = null;
		connection = null;
		settings = null;
		screenWidth = 0;
		screenHeight = 0;
		mobile = false;
		toneGenerator = null;
		nameCounter = 1;
		timerCommand = null;
		popupDialog = null;

		// The dialog stack and connection exist from construction, while the activity, handler and
		// cache wait for `setActivity`.
		dialogs = new DialogList();

		connection = new TcpConnection();

		settings = new MonitorSettings(context);

		try {
			commandPattern = Pattern.compile("^\\$(\\w+)\\((.*)\\)");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds the command after a Parcel save, reading width, height, the mobile flag, then user,
	 * password, download mode, host, port and base URL. This is the exact order `writeToParcel`
	 * writes them. `PGSMonitorActivity.instance` must already be set, since settings and the back
	 * reference use it.
	 */
	public PGSCommand(Parcel in) {

		nameCounter = 1;
		connection = new TcpConnection();
		settings = new MonitorSettings(PGSMonitorActivity.instance);
		commandPattern = Pattern.compile("^\\$(\\w+)\\((.*)\\)");
		screenWidth = in.readInt();
		screenHeight = in.readInt();
		mobile = (in.readInt() == 0 ? false : true);
		// Java evaluates arguments left to right, so the reads happen in the order written. The
		// order matches `applySettings(user, password, type, host, port, uri)` and the order
		// `writeToParcel` writes the values.
		connection.applySettings(in.readString(), in.readString(), in.readInt(),
								in.readString(), in.readInt(), in.readString());
		
		Log.v(logTag, String.format("PGSCommand(in) %d x %d mobile?%d", screenWidth, screenHeight, mobile?1:0));
		
		connection.verbose = true;
		
		// 画面の復元時にビューが参照する
		PGSMonitorActivity.instance.command = this;
		// The dialog list is read last, as `writeToParcel` writes it last.
		dialogs = in.readParcelable(DialogList.class.getClassLoader());
	}

	public static final Parcelable.Creator CREATOR = new PGSCommandCreator();

	/**
	 * Same as `loadDrawablesWithOption` with a null option. The connection fills `resultDrawable`
	 * and `size` and returns its status code.
	 */
	public final int loadDrawables(Context context, String tagName, View sender,
			PGSSource source, Drawable[] resultDrawable, int[] size) {
		return connection.loadDrawables(context, tagName, sender, source,
				resultDrawable, size, null);
	}

	public final int loadDrawablesWithOption(Context context, String tagName,
			View sender, PGSSource source, Drawable[] resultDrawable,
			int[] size, String option) {

		return connection.loadDrawables(context, tagName, sender, source,
				resultDrawable, size, option);
	}

	/**
	 * Post-increment, so the first name after construction or an OPEN is `_Name-1_`, then
	 * `_Name-2_`.
	 */
	public final String nextName() {
		return String.format("_Name-%d_", nameCounter++);
	}

	/**
	 * A zero width or height becomes 100, so the handshake never reports 0 and the padding and
	 * margin checks always have a positive bound.
	 */
	public final void setScreenSize(int width, int height, boolean mobile) {

		screenWidth = width;
		screenHeight = height;
		if (screenWidth == 0) screenWidth = 100;
		if (screenHeight == 0) screenHeight = 100;
		this.mobile = mobile;

	}

	/**
	 * Must run after construction and before any command, because it creates the DEFINE cache, the
	 * tone generator and the connection handler. After a Parcel restore it also shows the saved
	 * screen again.
	 */
	public final void setActivity(Activity activity) {

		cache = new HashMap();
		connection.activity = activity;
		
		toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
		// Errors from `onReceive` and close requests from `closeDialog` go to this handler as
		// messages.
		connection.handler = new NotifyHandler(this);
		if (connection.activity != null) {
			Resources res = connection.activity.getResources();

			densityPercent = res.getDimensionPixelSize(R.dimen.dot_size);
			dpi = res.getDimensionPixelSize(R.dimen.font_size);

			connection.putDrawable("GridClicable", res.getDrawable(R.drawable.button_design));
			connection.putDrawable("GridGray", res.getDrawable(R.drawable.button_design_gray));

			// 復元した画面を表示
			if (dialogs.size() > 0 && dialogs.last().view != null) {
				showSavedDialog(dialogs.last());
				dialogs.last().view = null;
			}
		}

	}

	/**
	 * Refreshes the connection's settings first, then writes them to the private "app_data"
	 * preferences. `commit` stores them synchronously, and only then is the session reset.
	 */
	public final void saveSettings(Context context)
	{
		connection.loadSettings();

		SharedPreferences pref = context.getSharedPreferences("app_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("user", connection.getUserName());
		editor.putString("password",connection.getPassword());
		editor.putInt("type", connection.getDownloadMode());
		editor.putString("ipaddress", connection.getHost());
		editor.putString("uri", connection.getBaseUrl());
		editor.putInt("port", connection.getPort());
		editor.commit();
		
		connection.resetSession();

	}
	
	public final void showSettings(Context context, View.OnClickListener listener) {

		connection.showSettings(context, listener);

	}

	public final void applySettings(String user, String password, int type, String ipaddress,
			int port, String uri) {

		connection.applySettings(user, password, type, ipaddress, port, uri);

	}

	/**
	 * Parses `message` as JSON. A frame with a `Commands` array runs each entry in order:
	 * `{'Commands':[{'Command':'A'},{'Command':'B'}]}` runs A, then B. Any other frame is run as
	 * one command. The strings this class builds use single quotes, which the org.json parser
	 * accepts.
	 */
	public final void onReceive(String message, String tempFile, View sender, int action) {

		Log.v(logTag, "onReceive");

		try {
			JSONObject json = new JSONObject(message);
			// A frame with a Command (a DEFINE) is one command, even when it holds Commands.
			if (!json.isNull("Commands") && json.isNull("Command")) {
				JSONArray commandList = json.getJSONArray("Commands");

				for (int i = 0; i < commandList.length(); i++) {
					JSONObject command = commandList.getJSONObject(i);
					parseCommand(command, tempFile, sender, action);

				}
			} else {
				parseCommand(json, tempFile, sender, action);
			}
		} catch (JSONException e) {
			String error = "OnReveiveでコマンド解析に失敗しました：" + e.getMessage();
			Log.e(logTag, error);
			if (connection.handler != null) {
				Message msg = connection.handler.obtainMessage(510, error);
				connection.handler.sendMessage(msg);
			}
			e.printStackTrace();
		}

	}

	/**
	 * Builds the HELLO or CHANGE frame. `override` 0 sends HELLO only when no dialog is on the
	 * stack, 1 always sends HELLO and 2 always sends CHANGE. HELLO also carries OS, Type and
	 * resolution. The credentials `Id` and `Pass` are sent only while the session parameter is
	 * empty.
	 */
	private void sendHandshake(int override) {

		String dialogName = "";

		if (dialogs != null && dialogs.size() > 0) {
			dialogName = dialogs.last().name;
		}

		String dialog = "";
		if (dialogName.length() > 0)
			dialog = String.format(",'DialogName':'%s'", dialogName);

		String type = "";

		String command = "";

		// With `override` 0 and dialog "Main" on the stack, the name is non-empty, so CHANGE is
		// sent with `,'DialogName':'Main'`. On an empty stack HELLO is sent with no DialogName.
		if ((override==1) || (dialogName.length() == 0 && override != 2)) {
			type = String.format(",'OS':'Android','Type':'%s','ResolutionH':%d,'ResolutionV':%d", (mobile?"MOBILE":"PAD"),screenWidth, screenHeight);

			command = "HELLO";
		} else {
			command = "CHANGE";
		}

		String sessionParam = connection.getSessionParam();

		// The session parameter is spliced in right after the command value, so it must bring its
		// own leading comma to form valid JSON.
		String str = String.format("{'Command':'%s'%s%s%s}", command,
				(sessionParam.length() == 0 ? String.format(",'Id':'%s','Pass':'%s'",
						connection.getUserName(), connection.getPassword())
						: sessionParam), dialog, type);

		// Sent under the "HELLO" label whether the frame holds HELLO or CHANGE.
		connection.sendCommand("HELLO", str);

	}

	/**
	 * Builds `{'Command':'KEEPALIVE'` plus `,'Status':'DESTROY'` when `destroy` is set, then the
	 * session parameter, then `}`. The destroy form is sent from `destroy` to end the session.
	 */
	public final void sendKeepAlive(boolean destroy) {

		String str = "{'Command':'KEEPALIVE'";

		if (destroy)
			str = str + ",'Status':'DESTROY'";

		str = str + connection.getSessionParam();

		str = str + "}";

		connection.sendCommand("KEEPALIVE", str);

	}

	/**
	 * `commands` must be non-empty, since its first character is read. A string of at most 32
	 * characters that does not start with `{` is a DEFINE name and replays the cached list. An
	 * unknown name does nothing. Anything else is parsed as a JSON frame. The result is always
	 * true.
	 */
	public final boolean handleCommand(String commands, View sender, int action) {

		boolean success = true;

		if ((commands.length() <= 32) && commands.charAt(0)!='{') {

			String key = commands;

			boolean hasKey = false;
			String cached = null;

			if (cache.containsKey(key)) {
				// Copied before replay. `onReceive` may run a DEFINE that replaces this same cache
				// entry.
				cached = new String((String) cache.get(key));
				hasKey = true;
			}

			if (hasKey) {

				onReceive(cached, null, sender, action);

			}
		} else {
			onReceive(commands, null, sender, action);
		}

		return success;

	}

	/**
	 * A popup close dismisses `popupDialog` if one exists. A screen close runs only when more than
	 * one screen is stacked, so the bottom screen stays. After removing the named screen it shows
	 * the new top screen's saved view, sends CHANGE and drops the saved view reference. Returns
	 * true only when something was dismissed or removed.
	 */
	public final boolean closeDialog(boolean popup, String name) {
		
		boolean success = false;
		
		if (popup) {
			if (popupDialog!=null)
			{
				popupDialog.dismiss();
				success = true;
			}
		} else {
			if (dialogs!=null && dialogs.size()>1)
			{
				
				Log.v(logTag, "ダイアログクローズ要求");
				if (connection.handler!=null)
				{
					// Message 550 is posted to the handler before the stack changes.
					Message msg = connection.handler.obtainMessage(550,"ダイアログクローズ要求");
					connection.handler.sendMessage(msg);
				}
				
	
				if (dialogs.removeByName(name))
				{
					success = true;
					DialogHolder holder = dialogs.last();
	
					if (connection.activity!=null&&holder.view!=null)
					{
						showSavedDialog(holder);
					}
					// The stack is non-empty here, so override 0 sends CHANGE with the newly
					// exposed screen's name.
					sendHandshake(0);
					holder.view = null;
					
					// Writes the holder with its view cleared back into the list, so the old view
					// is not held while it is on screen again.
					dialogs.replaceLast(holder);

				}
	
			}
		}

		return success;
	}
	
	/** 保存した画面をその画面の基準サイズで表示しなおす */
	private void showSavedDialog(DialogHolder holder) {
		// Applied before `setContentView`, so the saved view is attached after the holder's base
		// size is set.
		holder.useBaseSize();
		connection.activity.setContentView(holder.view);
		((ItemSource) holder.view).clear();
	}

	/**
	 * Empty string when no screen is on the stack, or when the list does not exist.
	 */
	public final String getDialogName()
	{
		String name = "";
		if (dialogs != null && dialogs.size() > 0) {
			DialogHolder holder = dialogs.last();
			name =  holder.name;
		}
		
		return name;

	}

	public final float getScale() {
		return densityPercent/100.0f;
	}
	
	public final void stopPolling() {
		
		connection.stopPolling();

	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Needs `setActivity` first, since the tone generator is created only there.
	 */
	public final void releaseTone() {
		toneGenerator.release();
	}

	public final void startPolling() {
		connection.startPolling();
	}

	public final void resetSession() {
		connection.resetSession();
	}

	public final void checkConnection() {
		connection.checkConnection();
	}
	
	public final void sendChange() {
		
		sendHandshake(0);
	}

	/**
	 * Shows the bundled splash screen before polling starts, so something is on screen before the
	 * server answers.
	 */
	public final void connect() {
		loadSplashJson();
		startPolling();
	}

	public final void onConnected() {
		sendChange();
	}

	public final void onConnectionTimeout() {
		loadErrorJson();
	}

	public final void start() {
		startPolling();
	}

	public final void stop() {
		stopPolling();
	}

	public final void resume() {
		checkConnection();
	}

	public final void setSaved(boolean saved) {
		this.saved = saved;
	}

	/**
	 * Unless the state was saved, sends KEEPALIVE with DESTROY so the server ends the session.
	 * Then it stops polling and releases the tone generator. The release needs `setActivity` to
	 * have run.
	 */
	public final void destroy() {
		if (!saved)
			sendKeepAlive(true);
		stopPolling();
		releaseTone();
	}
	
	/**
	 * Reads the bundled `Error.json` asset line by line, adding a newline after each line, and
	 * runs it through `onReceive` with action -1. The inner `finally` closes the reader even when
	 * a read fails. Any I/O error becomes a short toast. Nothing happens before an activity is
	 * set.
	 */
	public final void loadErrorJson() {

		if (this.connection.activity != null) {

			AssetManager mgr = connection.activity.getResources().getAssets();
			StringBuilder sb = new StringBuilder();

			BufferedReader br = null;

			try {
				try {

					// ファイルオープン
					String filename = "Error.json";
					InputStream in = mgr.open(filename);
					br = new BufferedReader(new InputStreamReader(in));

					// 一行ずつ読み出し
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line + "\n");
					}

				} finally {
					// ファイルクローズ
					if (br != null) {
						br.close();
					}
				}
				String text = sb.toString();
				if (text != null) {
					onReceive(text, null, null, -1);
				}

			} catch (IOException e) {
				Toast.makeText(connection.activity, "読み込み失敗(Error.json)",
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * Same procedure as `loadErrorJson`, but for `Splash.json`. `connect` calls it to show a first
	 * screen before polling.
	 */
	public final void loadSplashJson() {

		if (this.connection.activity != null) {

			AssetManager mgr = connection.activity.getResources().getAssets();
			StringBuilder sb = new StringBuilder();

			BufferedReader br = null;

			try {
				try {

					// ファイルオープン
					String filename = "Splash.json";
					InputStream in = mgr.open(filename);
					br = new BufferedReader(new InputStreamReader(in));

					// 一行ずつ読み出し
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line + "\n");
					}

				} finally {
					// ファイルクローズ
					if (br != null) {
						br.close();
					}
				}
				String text = sb.toString();
				if (text != null) {
					onReceive(text, null, null, -1);
				}

			} catch (IOException e) {
				Toast.makeText(connection.activity, "読み込み失敗(Splash.json)",
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * The first child of the activity's content frame is the current screen's root, and it must
	 * implement `ItemSource`.
	 */
	public final void clearDialogContents() {

		if (connection.activity == null) {
			Log.e(logTag, "unset the Activity!");
		} else {

			View content = ((ViewGroup) connection.activity.findViewById(android.R.id.content))
					.getChildAt(0);

			if (content==null)
			{  
				Log.e(logTag, "Dialog contents null.");
			} else {
				((ItemSource) content).clear();
			}

		}
	}

	public final void clearCache() {

		connection.clearCache();

	}

	/**
	 * Handles PUTFILE. A missing File field returns at once. `Status` chooses the path: ERROR
	 * falls back to a bundled json asset, LATEST reuses the cached copy, and a new download in
	 * `tempFile` replaces the cached copy. JSON text is fed back through `onReceive`, XML becomes
	 * a drawable, and other files are loaded as images. Non-json files that reach the end are
	 * registered by their original name.
	 */
	private void handleFile(JSONObject command, String tempFile) {

		String filename = null;
		try {
			if (command.isNull("File")) return ;
			filename = command.getString("File");
		} catch (JSONException e1) {
		}

		if (filename != null) {
			String status = "";
			String timestamp = "";
			String objectName = "";

			int size = 0;
			String option = null;

			String extension = "";
			// The extension starts after the first dot, so "dir/icon.png" gives "png" and
			// "a.tar.gz" gives "tar.gz". A name starting with a dot gets an empty extension,
			// because n must be above 0.
			int n = filename.indexOf(".");
			if (n > 0) {
				extension = filename.substring(n+1);
			}

			// A type error stops reading at that field. Fields read before it keep their values,
			// later ones keep their defaults.
			try {

				if (!command.isNull("Date"))
					timestamp = command.getString("Date");
				if (!command.isNull("Status"))
					status = command.getString("Status");
				if (!command.isNull("Length"))
					size = command.getInt("Length");
				if (!command.isNull("ObjectName"))
					objectName = command.getString("ObjectName");
				if (!command.isNull("Option"))
					option = command.getString("Option");
				
			} catch (JSONException e) {

			}

			Log.v(logTag, String.format(
					"ファイル要求 File:%s Status:%s Date:%s Length:%d Option:%s",
					filename, status, timestamp, size, option));

			boolean thumbnail = false;

			// Flattens a path into one file name in the app's private files directory: "img/a.png"
			// becomes "img-@-a.png".
			String cacheFile = filename.replaceAll("/", "-@-");
			if (option!=null && option.indexOf("THUMBNAIL") != -1) {
				thumbnail = true;
			}

			// With no ObjectName, an ERROR for a json file loads the bundled asset of the same
			// path instead. An ERROR naming an object returns with no change.
			if (status.compareTo("ERROR") == 0) {
				if (objectName.length()>0) {
					
					return;
		
				} else if (extension.compareToIgnoreCase("json") == 0) {
					
					// 内蔵ファイル
					String text = TcpConnection.readAssetText(connection.activity,filename);
					if (text != null && text.length() > 0) {
						
						onReceive(text, null, null, -1);
					}
				}
			} else if (status.compareTo("LATEST") == 0) {
				
				if (objectName.length()>0) {
					
					return;
		
				} else {
					File file = connection.activity.getFileStreamPath(cacheFile);
					long l = file.length(); 

					// A missing or empty cached copy skips all of this and reaches the final
					// registration step. An svg also continues there after being overwritten by
					// its cache name.
					if (file.exists() && (l > 0)) {
						int length = (int) l;
						if (extension.compareToIgnoreCase("json") == 0) {
							String json = connection.readFileText(cacheFile,
									length);
							onReceive(json, null, null, -1);
							return;
						} else if (extension.compareToIgnoreCase("svg") == 0) {
							connection.putDrawableOverwrite(cacheFile, null, thumbnail);
						} else if (extension.compareToIgnoreCase("xml") == 0) {
							loadXmlDrawable(cacheFile);
							return;
						} else {
							connection.loadImage(cacheFile, thumbnail);
							return;
						}
					}
				}
			} else if (tempFile != null) {
				
				// `readBusy` serializes downloads through the connection. This waits in 100 ms
				// steps until no other file is being moved. Every return below clears the flag
				// first.
				while (connection.readBusy) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				connection.readBusy = true;

				File file = connection.activity.getFileStreamPath(cacheFile);
				if (file.exists() || file.length() >= 0) {
					boolean delete = file.delete();
					if (delete) {
						Log.v(logTag, "既に同名ファイルがあるので一旦消しました:" + cacheFile);
					} else {
						Log.e(logTag, "既に同名ファイルがありましたが、消せません:" + cacheFile);
					}
				}

				File savefile = connection.activity.getFileStreamPath(cacheFile);
				File before = connection.activity.getFileStreamPath(tempFile);
				// The downloaded temp file is moved to the flattened cache name. The checks after
				// it only log a leftover temp file or a missing result.
				if (before.renameTo(savefile)) {
					Log.v(logTag, "リネームに成功しました:" + tempFile + "->" + cacheFile);
				} else {
					Log.e(logTag, "リネームに失敗しました:" + tempFile + "->" + cacheFile);
				}
				File beforefile = connection.activity.getFileStreamPath(tempFile);
				if (beforefile.exists() && (beforefile.length() > 0)) {
					Log.e(logTag, "リネーム後にファイルが残ってます:" + tempFile);
				}
				File checkfile = connection.activity.getFileStreamPath(cacheFile);
				if (!(checkfile.exists() && (checkfile.length() > 0))) {
					Log.e(logTag, "リネームしたのにファイルがないよ！:" + cacheFile);
				}

				// A file for a named object is added to that view as an item. The method returns
				// without the timestamp or type handling.
				if (objectName.length()>0) {
					View target = connection.findTaggedView(objectName);
					if (target!=null)
					{
						((ItemSource) target).addItem(cacheFile, 9, null);
						Log.e(logTag, "どういう時ここにくる？ file:" + cacheFile + " objctName:"+objectName);
					}
					connection.readBusy = false;
					return;
				} else {
					// The Date must match "yy-MM-dd HH:mm:ss". It becomes the cached file's
					// modification time, and the file is then dispatched by extension. An empty or
					// unparsable Date skips the dispatch, clears the busy flag at the end and
					// reaches the final step.
					if (timestamp.length() > 0) {

						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"yy-MM-dd HH:mm:ss");
						Date d = null;
						try {
							d = dateFormat.parse(timestamp);

							try {
								connection.activity.getFileStreamPath(cacheFile)
										.setLastModified(d.getTime());
							} catch (IllegalArgumentException e) {
								Log.e(logTag, e.getMessage());
							}

							// Cleared before dispatch, because `onReceive` on a json file may
							// start another PUTFILE that waits on this flag.
							connection.readBusy = false;

							if (extension.compareToIgnoreCase("json") == 0) {

								int length = (int) connection.activity
										.getFileStreamPath(cacheFile).length();
								String json = connection.readFileText(cacheFile,
										length);
								onReceive(json, null, null, -1);
								Log.v(logTag,
										"PGCommandParsePutfile の onReceive から戻った");
								return;
							} else if (extension.compareToIgnoreCase("svg") == 0) {
								connection.putDrawableOverwrite(cacheFile, null, thumbnail);

							} else if (extension.compareToIgnoreCase("xml") == 0) {
								loadXmlDrawable(cacheFile);
							} else {
								connection.loadImage(cacheFile, thumbnail);
								return;
							}

						} catch (ParseException e1) {

						} catch (java.text.ParseException e) {

						}

					}
					connection.readBusy = false;
				}
			}

			// Non-json files that were not returned above are registered under the original
			// `filename` with a null drawable and the thumbnail flag.
			if (extension.compareToIgnoreCase("json") != 0) {
				connection.putDrawableOverwrite(filename, null, thumbnail);
			}

		}

	}

	/**
	 * Parses the private file as an XML layout, inflates it into a temporary `LinearLayout`, and
	 * stores the background of the view the inflater returns under the file's name, never as a
	 * thumbnail. Parse and I/O errors are only printed.
	 */
	private void loadXmlDrawable(String filename) {

		Resources res = connection.activity.getResources();

		InputStream is = null;
		try {
			is = connection.activity.openFileInput(filename);
			XmlPullParserFactory parserFactory;
			parserFactory = XmlPullParserFactory.newInstance();

			XmlPullParser xpp = parserFactory.newPullParser();
			xpp.setInput(is, "UTF-8");

			LinearLayout temporaryParent = new LinearLayout(
					connection.activity);

			LayoutInflater inflater = connection.activity.getLayoutInflater();
			View rootView = inflater.inflate(xpp, temporaryParent);

			Drawable d = rootView.getBackground();

			connection.putDrawableOverwrite(filename, d, false);

			is.close();

		} catch (IOException e) {

			e.printStackTrace();

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs one command object. `SessionId` is applied before anything else. Each Command value is
	 * tested by its own `if`, so only the block with a matching name runs. A missing `Command` or
	 * a JSON type error in any block ends the whole command with a printed stack trace.
	 */
	private void parseCommand(JSONObject command, String tempFile, View sender, int action) {

		Log.v(logTag, String.format("PGCommandParse json=[%s]",command.toString()));

		try {
			String mainCommand = command.getString("Command");
			// セッションID更新
			if (!command.isNull("SessionId")) {

				connection.setSessionId(command.getString("SessionId"));
			}

			// 心臓マッサージ
			if (mainCommand.compareTo("KEEPALIVE") == 0) {

				sendKeepAlive(false);
			}

			// ダイアログ表示
			if (mainCommand.compareTo("DIALOG") == 0) {

				// `dirty` is raised only while the screen is built. A build that fails falls back
				// to the bundled error screen.
				connection.dirty = true;
				boolean success = showDialog(command);
				if (!success)
				{
					loadErrorJson();
				}
				connection.dirty = false;

			}

			// ポップアップ表示
			if (mainCommand.compareTo("POPUP") == 0) {

				boolean success = showPopup(command);

				if (!success) {
					Log.v(logTag,
							"ポップアップ・ダイアログがオープンできませんでした。");
					Toast.makeText(connection.activity,
							"ポップアップ・ダイアログがオープンできませんでした。",
							Toast.LENGTH_LONG).show();
				}
			}

			// ファイルダウンロード
			if (mainCommand.compareTo("OPEN") == 0) {

				// OPEN restarts generated names at `_Name-1_`. It asks the connection for the file
				// text and runs whatever it returns as a new frame.
				nameCounter = 1;
				PGSSource source = new PGSSource(this);
				source.parseJson(command);
				String target = connection.openJsonFile(connection.activity, source);
				if (target != null) {
					onReceive(target, null, null, -1);
				}

			}

			// Posts the stored OnTimer text as message 100 to `timerHandler` after `Time` ms, 3000
			// when Time is absent.
			if (mainCommand.compareTo("TIMER") == 0 && timerCommand != null) {
				int millis = 3000;

				if (!command.isNull("Time"))
					millis = command.getInt("Time");

				Message msg = new Message();
				msg.what = 100;
				msg.obj = timerCommand;
				timerHandler.sendMessageDelayed(msg, millis);

			}

			// Stores the list under Name as `{'Commands':[...]}`, the form `handleCommand`
			// replays. `{'Command':'DEFINE','Name':'Go','Commands':[X]}` caches "Go" as
			// `{'Commands':[X]}`, and `onReceive` treats it as one command, because it has a
			// Command field.
			if (mainCommand.compareTo("DEFINE") == 0) {
				cache.put(command.getString("Name"),
						"{'Commands':" + command.getJSONArray("Commands") + "}");
			}

			if (mainCommand.compareTo("UPDATE") == 0) {

				// A single Object wins over an Objects array when both are present.
				if (!command.isNull("Object")) {
					JSONObject object = command.getJSONObject("Object");
					updateView(object);
				} else if (!command.isNull("Objects")) {

					JSONArray objectList = command.getJSONArray("Objects");

					for (int i = 0; i < objectList.length(); i++) {
						JSONObject object = objectList.getJSONObject(i);

						updateView(object);
					}

				}

			}

			if (mainCommand.compareTo("ADD") == 0) {

				String name = command.getString("Name");

				// Builds the new objects inside the named `ViewGroup`, passing its parent along,
				// then forces a new layout pass. A name that is missing or is not a group is
				// ignored.
				View target = connection.findTaggedView(name);
				if (target != null && target instanceof ViewGroup) {
					ViewGroup grid = (ViewGroup) target;
					if (!command.isNull("Objects")) {
						JSONArray objects = command.getJSONArray("Objects");
						ViewBuilder builder = new ViewBuilder("");
						builder.buildObjects(objects, grid, connection.activity,
								(ViewGroup) grid.getParent());
						grid.requestLayout();
						grid.invalidate();

					}
				}

			}

			if (mainCommand.compareTo("DELETE") == 0) {

				deleteView(command);

			}

			if (mainCommand.compareTo("NOTIFY") == 0) {

				// The reply names the acting view by the sender's tag, or "STATION" when there is
				// no sender. Name and Alias pick extra views to report. MakeCommand chooses
				// CONDITION, the default, or UPDATE.
				String defaultTag = "STATION";
				if (sender != null) {
					defaultTag = (String) sender.getTag();
				}

				String name = null;
				if (!command.isNull("Name"))
					name = command.getString("Name");
				String[] nameList = null;
				if (name != null) {
					nameList = name.split(",", 0);
				}
				String alias = null;
				if (!command.isNull("Alias"))
					alias = command.getString("Alias");
				String makeCommand = "CONDITION";
				if (!command.isNull("MakeCommand"))
					makeCommand = command.getString("MakeCommand");

				String popupJson = null;
				if (popupDialog != null) {

					View popup = popupDialog.findViewById(1234567);
					// A popup of a plain message has no objects to report.
					if (popup != null)
						popupJson = buildCondition(popup, makeCommand, defaultTag, nameList,
								alias, command);

				}

				View mainView = connection.activity.findViewById(2345678);
				String mainJson = buildCondition((ViewGroup) mainView, makeCommand,
						defaultTag, nameList, alias, command);

				// Popup fragments come before main-screen fragments, joined by a comma. When only
				// one side matched, that side is used alone. When neither matched, nothing is
				// sent.
				if (mainJson != null) {

					if (popupJson != null) {
						mainJson = popupJson + "," + mainJson;
					}
				} else {
					mainJson = popupJson;
				}
				
				if (mainJson != null) {

					String actionType = "Unknown";
					
					// Maps the action id to its reported name. Actions from bundled files or
					// replays pass -1 and are reported as "Unknown".
					switch(action) {
					case R.integer.ACTION_ON_CLICK: actionType = "Clicked"; break;
					case R.integer.ACTION_GRID_ITEM_CLICK: actionType = "ItemClicked"; break;
					case R.integer.ACTION_DROPDOWN_ITEM_SELECTED: actionType = "ItemSelected"; break;
					case R.integer.ACTION_SLIDE_ON_TOUCH: actionType = "SlideTouched"; break;
					case R.integer.ACTION_SLIDE_ON_SLIDE: actionType = "SlideMoved"; break;
					case R.integer.ACTION_SLIDE_ON_RELEASE: actionType = "SlideReleased"; break;
					case R.integer.ACTION_SLIDE_ON_TIMER: actionType = "Timer"; break;
					case R.integer.ACTION_ON_RECEIVE : actionType = "CommandReveived"; break;

					}
					
					
					
					String str;
					if (makeCommand.compareTo("CONDITION") == 0) {
						str = String.format(
								"{'Command':'CONDITION'%s" + ",'ActionName':'%s','ActionType':'%s'"
										+ ",'Objects':[%s]}",
								connection.getSessionParam(), defaultTag, actionType, mainJson);

						connection.sendCommand("CONDITION", str);

					}
					// The UPDATE is sent to the server and also run locally through `onReceive`.
					// Each reported object then goes through `updateView`, so the local views
					// change the same way.
					if (makeCommand.compareTo("UPDATE") == 0) {
						str = String.format("{'Command':'UPDATE'%s"
								+ ",'ActionName':'%s','ActionType':'%s'"
								+ ",'Objects':[%s]}", connection.getSessionParam(), defaultTag, actionType, mainJson);

						
						connection.sendCommand("UPDATE", str);

						onReceive(str, null, sender, action);

					}
				}

			}

			if (mainCommand.compareTo("CHANGE") == 0) {
				sendHandshake(0);
			}

			if (mainCommand.compareTo("SOUND") == 0) {

				// FileSource and File are required, and a missing one ends the command. FilePath
				// may be missing and becomes empty.
				String fileSource = command.getString("FileSource");
				String filePath = (command.isNull("FilePath") ? null : command
						.getString("FilePath"));

				String file = command.getString("File");

				if (filePath == null)
					filePath = "";
				if (fileSource.compareToIgnoreCase("BUILTIN") == 0) {

					MediaPlayer mp = new MediaPlayer();

					try {
						AssetFileDescriptor afdescr = connection.activity.getAssets()
								.openFd(file);
						mp.setDataSource(afdescr.getFileDescriptor(),
								afdescr.getStartOffset(), afdescr.getLength());
						mp.prepare();
						mp.setLooping(false);
						mp.start();
					} catch (IOException e) {
						e.printStackTrace();
					}

				} else if (fileSource.compareToIgnoreCase("STORAGE") == 0) {

					MediaPlayer mp = new MediaPlayer();

					try {
						File storageDir = Environment.getExternalStorageDirectory();
						// FilePath is appended directly after the storage path, so it needs a
						// leading slash. "/sounds" with "a.wav" gives "<storage>/sounds/a.wav".
						// Without the slash, "sounds" joins the directory name and fails the
						// `isUnderDirectory` check.
						String soundPath = storageDir.getPath()
								+ filePath + "/" + file;
						if (!isUnderDirectory(storageDir, new File(soundPath))) {
							throw new IllegalArgumentException("Invalid sound path: " + soundPath);
						}
						mp.setDataSource(soundPath);
						mp.prepare();
						mp.start();
					} catch (IllegalArgumentException e) {

						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}

			}

			if (mainCommand.compareTo("CLOSE") == 0) {
				// Popup defaults to false, so a plain CLOSE closes a screen by Name. A missing
				// Name is passed as null.
				boolean popup = (command.isNull("Popup") ? false : command
						.getBoolean("Popup"));
				String name = (command.isNull("Name") ? null : command
						.getString("Name"));

				closeDialog(popup, name);

			}

			if (mainCommand.compareTo("ERROR") == 0) {

				String message = (command.isNull("Message") ? "" : command
						.getString("Message"));

				Toast.makeText(connection.activity,
						String.format("エラー：%s", message), Toast.LENGTH_LONG).show();

				String status = "";

				if (!command.isNull("Status"))
					status = command.getString("Status");

				// Both statuses are compared without case and drop the session id.
				if (status.compareToIgnoreCase("InvalidSessionId") == 0) {
					connection.setSessionId(null);
				}

				if (status.compareToIgnoreCase("Authentication") == 0) {
					connection.setSessionId(null);
				}

			}

			if (mainCommand.compareTo("SENDCOMMAND") == 0) {
				if (!command.isNull("SendCommand")) {
					String sendCommand = command.getString("SendCommand");

					if (sendCommand.compareTo("GETFILE") == 0) {

						String objectName = null;
						if (!command.isNull("ObjectName"))
							objectName = command.getString("ObjectName");

						PGSSource source = new PGSSource(this);

						source.parseJson(command);

						// When CacheClear is true, the cache entry for the first file of the
						// source is dropped first, so the file is requested again.
						if (!command.isNull("CacheClear")
								&& command.getBoolean("CacheClear")) {
							connection.clearCacheEntry(source.getFile(0));
						}
						String option = null;
						if (!command.isNull("Option"))
							option = command.getString("Option");

						// Scratch arrays for the loader's outputs. Their contents are not read
						// after the call.
						int[] size = new int[2];
						Drawable[] drawable = new Drawable[1];

						loadDrawablesWithOption(connection.activity, objectName, null,
								source, drawable, size, option);
						
					
					} else if (sendCommand.compareTo("HELLO") == 0) {
						// Override 1 forces a full HELLO with resolution and type even while a
						// screen is on the stack.
						sendHandshake(1);
					}
				}

			}

			if (mainCommand.compareTo("PUTFILE") == 0) {

				handleFile(command, tempFile);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Compares canonical paths, so `..` segments and links are resolved first. The base gets a
	 * trailing separator, so "/a/bc" is not accepted under "/a/b" and the base itself is not
	 * accepted either. Canonicalization errors propagate as `IOException`.
	 */
	private static boolean isUnderDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	/**
	 * Replaces a value of the form `$OBJ(Name,Key)` with `getValue(Key)` from the tagged view
	 * named Name, if that view is an `ItemSource`. Any other value comes back unchanged.
	 * `$OBJ(Slider1,Value)` yields Slider1's current value. `$OBJ(A)` has one token and is left as
	 * is. The result can be null when the view returns null.
	 */
	private String resolveValue(String value) {
		Matcher matcher = commandPattern.matcher(value);

		if (matcher.find()) {
			if (matcher.groupCount() == 2) {
				String command = matcher.group(1);
				if (command != null) {

					if (command.compareTo("OBJ") == 0) {

						String param1 = matcher.group(2);

						String[] tokens = param1.split(",", 0);

						if (tokens.length == 2) {

							View target = connection.findTaggedView(tokens[0]);
							if (target != null && target instanceof ItemSource) {
								value = ((ItemSource) target)
										.getValue(tokens[1]);
							}

						}
					}

				}

			}
		}
		return value;
	}

	/**
	 * Delete "THIS", the default, calls `removeItem(null)` on the named view and removes it from
	 * its parent. "CHILD" does the same for each child and then empties the group. The target must
	 * have a parent for either case. In the CHILD case every child must implement `ItemSource`.
	 * JSON errors are ignored.
	 */
	private void deleteView(JSONObject command) {

		if (connection.activity == null) {
			Log.e(logTag, "unset the Activity!");
		} else {

			try {
				String name = command.getString("Name");

				View target = connection.findTaggedView(name);
				if (target != null && target.getParent() != null) {

					String deleteString = "THIS";

					if (!command.isNull("Delete"))
						deleteString = command.getString("Delete");

					if (deleteString.compareTo("THIS") == 0
							&& target.getParent() instanceof ViewGroup) {
						ViewGroup parent = (ViewGroup) target.getParent();
						((ItemSource) target).removeItem(null);

						parent.removeView(target);
						parent.invalidate();
					}
					if (deleteString.compareTo("CHILD") == 0
							&& target instanceof ViewGroup) {

						for (int i = 0; i < ((ViewGroup) target)
								.getChildCount(); i++) {

							((ItemSource) ((ViewGroup) target).getChildAt(i))
									.removeItem(null);

						}

						((ViewGroup) target).removeAllViews();
						target.invalidate();
					}

				}
			} catch (JSONException e) {

			}
		}
	}

	private void updateView(JSONObject command) {

		if (connection.activity == null) {
			Log.e(logTag, "unset the Activity!");
		} else {

			try {
				String name = command.getString("Name");

				boolean isPopup = false;
				if (!command.isNull("Popup"))
					isPopup = command.getBoolean("Popup");

				Object target = null;
				if (isPopup) {
					if (popupDialog != null) {
						View dialogLayout = popupDialog
								.findViewById(1234567);
						if (dialogLayout != null)
							target = dialogLayout.findViewWithTag(name);
					}
				} else {
					if (name.compareTo("@SYS")==0)
					{
						target = settings;
					} else {
						target = connection.findTaggedView(name);
					}

				}

				if (target != null) {
					if (target instanceof ItemSource) {

						Iterator iterator = command.keys();
						boolean layoutChanged = false;
						while (iterator.hasNext()) {
							String key = iterator.next().toString();
							if (key.compareTo("Name") == 0
									|| key.compareTo("Alias") == 0)
								continue;

							try {
								if (!command.isNull(key)) {
									String value = command.getString(key);
									String resolved = resolveValue(value);
									// A non-zero result from `setValue` means the size or layout
									// changed. One change is enough to request a layout pass after
									// all keys are set. A view is always redrawn.
									layoutChanged |= ((ItemSource) target)
											.setValue(
													key,
													(resolved != null ? resolved
															: (value != null ? value
																	: ""))) != 0;
								}

							} catch (JSONException e) {

								Log.e(logTag, "UPDATEコマンド解析中のエラー：" + e.getMessage());
								e.printStackTrace();

							}

						}
						
						if (target instanceof View) {
							if (layoutChanged) {
							((View) target).requestLayout();
							}
							((View) target).invalidate();
						}
					} else {
						Log.e(logTag, String.format(
								"Nameが見つかったけどFeaturePluginがない! Name:%s Class:%s", name,
								target.getClass().getSimpleName()));

					}

				} else {
					Log.e(logTag, "Can not find updateview");
				}
			} catch (JSONException e) {

			}
		}
	}

	/**
	 * Walks the tree from `child` and returns the comma-joined JSON fragments of the matching
	 * `ItemSource` views, parents before children, or null when none match. A view matches if, in
	 * this order, its tag equals the action name (CONDITION only), appears in `nameList`, or
	 * shares an entry with its comma-separated alias tag.
	 */
	private String buildCondition(View child, String makeCommand,
			String actionName, String[] nameList, String aliasName, JSONObject command) {
		String ret = null;

		String name = (String) child.getTag();

		boolean nameMatched = false;
		if (makeCommand.compareTo("CONDITION") == 0) {
			if (name != null && actionName != null) {
				if (name.compareTo(actionName) == 0)
					nameMatched = true;
			}
		}

		if (!nameMatched) {
			if (name != null && nameList != null) {
				for (int i = 0; i < nameList.length; i++) {
					if (nameList[i].compareTo(name) == 0) {
						nameMatched = true;
						break;
					}
				}
			}
		}

		if (!nameMatched) {
			if (aliasName != null) {

				String alias = (String) child.getTag(R.integer.TAGOBJ_ALIAS);
				if (alias != null) {

					String[] aliasList = alias.split(",",0);

					for (int i = 0; i < aliasList.length; i++) {
						if (aliasList[i].compareTo(aliasName) == 0) {
							nameMatched = true;
							break;
						}
					}
				}
			}
		}

		if (nameMatched && child instanceof ItemSource) {

			String json = null;
			ItemSource item = (ItemSource) child;
			// A CONDITION fragment lists the fields named in the view's notify-list tag, or Name
			// and Value by default. A view "Btn" with value "1" gives
			// `{'Name':'Btn','Value':'1'}`. A radio group also adds the first checked button's tag
			// and text.
			if (makeCommand.compareTo("CONDITION") == 0) {
				json = "{";

				if (item.getValue("Popup").compareTo("true") == 0) {
					json = json + "'Popup':true,";
				}

				String notifyList = (String) child.getTag(R.integer.TAGOBJ_NOTIFYLIST);
				String[] tokens = null;
				if (notifyList != null) {

					tokens = notifyList.split(",");
				} else {
					tokens = new String[] { "Name", "Value" };
				}

				boolean head = true;
				for (String token : tokens) {
					if (!head)
						json = json + ",";
					String value = item.getValue(token);
					json = json + "'" + token + "'" + ":" + "'"
							+ (value != null ? value : "") + "'";
					head = false;

				}

				if (child instanceof RadioGroup) {

					for (int i = 0; i < ((ViewGroup) child).getChildCount(); i++) {

						View column = ((ViewGroup) child).getChildAt(i);

						if (column instanceof PGSRadioButton) {

							PGSRadioButton radio = ((PGSRadioButton) column);

							if (radio.isChecked()) {

								if (!head)
									json = json + ",";
								json = json + String.format("'RadioName':'%s','RadioText':'%s'",
										(String) radio.getTag(), radio.getValue("Text"));

								break;

							}

						}
					}

				}

				json = json + "}";

			} else if (makeCommand.compareTo("UPDATE") == 0) {
				
				// An UPDATE fragment carries the view's Name and every non-null key of the NOTIFY
				// command except Name and Alias, with `$OBJ(...)` values resolved. The reply can
				// then be replayed as an UPDATE.
				json = "{";
				
				if (item.getValue("Popup").compareTo("true") == 0) {
					json = json + "'Popup':true,";
				}

				json = json + "'Name':'" + item.getValue("Name")+"'";

				Iterator iterator = command.keys();
				while (iterator.hasNext()) {
					String key = iterator.next().toString();
					if (key.compareTo("Name") == 0
							|| key.compareTo("Alias") == 0)
						continue;
					try {
						if (!command.isNull(key)) {

							String value = command.getString(key);
							String resolved = resolveValue(value);
							json = json + ",'" + key + "'" + ":" + "'"
									+ (resolved == null?(value != null ? value : ""):resolved )
									+ "'";
						}

					} catch (JSONException e) {

						Log.e(logTag, "CONDITION-UPDATEコマンド生成中のエラー：" + e.getMessage());
						e.printStackTrace();

					}

				}
				
				json = json + "}";

			}

			ret = json;
		}

		if (child instanceof ViewGroup) {

			for (int i = 0; i < ((ViewGroup) child).getChildCount(); i++) {

				View column = ((ViewGroup) child).getChildAt(i);

				String json = buildCondition(column, makeCommand, actionName,
						nameList, aliasName, command);
				if (json != null) {
					if (ret != null) {
						ret = ret + ",";
						ret = ret + json;
					} else {
						ret = json;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Writes the fields in the order the `Parcel` constructor reads them. It also stores the
	 * current content view in the top holder, so `setActivity` can show it again after restore.
	 * That step needs an activity whenever a screen is on the stack.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {

		parcel.writeInt(screenWidth);
		parcel.writeInt(screenHeight);
		parcel.writeInt((mobile?1:0));
		parcel.writeString(connection.getUserName());
		parcel.writeString(connection.getPassword());
		parcel.writeInt(connection.getDownloadMode());
		parcel.writeString(connection.getHost());
		parcel.writeInt(connection.getPort());
		parcel.writeString(connection.getBaseUrl());
		
		Log.v(logTag, String.format("writeToParcel %d x %d mobile?%d", screenWidth, screenHeight, mobile?1:0));
		
		// 表示中の画面も保存する
		if (dialogs.size() > 0)
			dialogs.last().view = ((ViewGroup) connection.activity.findViewById(android.R.id.content))
					.getChildAt(0);

		parcel.writeParcelable(dialogs,0);

	}

	/**
	 * Created at construction by both constructors. It receives the delayed OnTimer messages
	 * posted by TIMER.
	 */
	private Handler timerHandler = new TimerHandler(this);

	/**
	 * Builds the screen described by Object, or by the first entry of Objects. If neither exists
	 * or the build returns null, it returns false before the stack or display changes. Otherwise
	 * it saves the current view into the old top holder, pushes the new holder unless it is
	 * SPLASH, shows the screen, sends CHANGE and then runs OnOpen.
	 */
	private boolean showDialog(JSONObject command) {

		boolean success = false;

		if (connection.activity == null) {
			Log.e(logTag, "unset the Activity!");
		} else {

			try {

				DialogHolder holder = new DialogHolder();
				holder.name = "notitle";

				if (!command.isNull("Name"))
					holder.name = command.getString("Name");
				// A missing target width or height is stored as 0.
				holder.targetWidth = command.isNull("TargetLayoutWidth") ? 0 : command
						.getInt("TargetLayoutWidth");
				holder.targetHeight = command.isNull("TargetLayoutHeight") ? 0 : command
						.getInt("TargetLayoutHeight");

				String open = null;
				if (!command.isNull("OnOpen")) {
					try {
						JSONObject openObject = command.getJSONObject("OnOpen");
						open = openObject.toString();
					} catch (JSONException e) {

					}
				}

				if (!command.isNull("OnTimer")) {
					try {
						JSONObject timerObject = command.getJSONObject("OnTimer");
						timerCommand = timerObject.toString();
					} catch (JSONException e) {

					}
				}

				JSONObject dialog = null;

				if (!command.isNull("Object"))
					dialog = command.getJSONObject("Object");
				if (dialog == null) {
					if (!command.isNull("Objects")) {
						JSONArray array = command.getJSONArray("Objects");
						dialog = array.getJSONObject(0);
					}
				}
				if (dialog == null) {
					return false;
				}

				ViewBuilder builder = new ViewBuilder(holder.name);

				// Applied before `buildGroup`, so the builder runs with the new holder's base
				// size.
				holder.useBaseSize();

				ViewGroup top = builder.buildGroup(dialog, connection.activity,
						null);
				if (top == null) {
					return false;
				}

				// The outgoing screen's view is kept in its holder, so `closeDialog` can put it
				// back without rebuilding.
				if (dialogs.size() > 0) {
					DialogHolder saveDialog = dialogs.last();
					saveDialog.view = ((ViewGroup) connection.activity.findViewById(android.R.id.content))
							.getChildAt(0);
					dialogs.replaceLast(saveDialog);
				}

				// SPLASH is shown but not stacked, so closing later screens can never return to it
				// and it never appears as DialogName.
				if (holder.name.compareTo("SPLASH") != 0) {
					Log.e(logTag, String.format("mDialogList.add(%s)", holder.name));
					dialogs.add(holder);
				}

				connection.activity.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				// NOTIFY finds the main screen by this id.
				top.setId(2345678);
				connection.activity.setContentView(top);

				// The handshake runs after the push, so a newly pushed screen is announced by its
				// own name.
				sendHandshake(0);

				// OnOpen runs only after the screen is on display, so the views it names can be
				// found.
				if (open != null && open.length() > 0)
					onReceive(open, null, null, -1);

				success = true;
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

		return success;

	}

	/**
	 * Adds `Popup:true` to the OnOpen and OnTimer objects before storing them as text. OnOpen runs
	 * before the new popup is built. The popup shows either a built layout with id 1234567 or
	 * PopupMessage. Up to three buttons are added, and the activity must implement
	 * `DialogInterface.OnClickListener` and `OnDismissListener`, since it is cast to both.
	 */
	private boolean showPopup(JSONObject command) {

		boolean success = false;

		try {
			String open = null;

			if (!command.isNull("OnOpen")) {
				try {
					JSONObject openObject = command.getJSONObject("OnOpen");
					openObject.put("Popup", true);
					open = openObject.toString();
				} catch (JSONException e) {
				}
			}

			if (!command.isNull("OnTimer")) {
				try {
					JSONObject timerObject = command.getJSONObject("OnTimer");
					timerObject.put("Popup", true);
					timerCommand = timerObject.toString();
				} catch (JSONException e) {

				}
			}

			if (open != null && open.length() > 0)
				onReceive(open, null, null, -1);

			Activity activity = connection.activity;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			JSONObject dialog = null;
			if (!command.isNull("Object"))
				dialog = command.getJSONObject("Object");

			if (dialog != null) {
				ViewBuilder factory = new ViewBuilder("Popup");
				ViewGroup dialogLayout = factory.buildGroup(dialog, activity, null);
				// A layout that fails to build returns false before any dialog is created, so
				// `popupDialog` still refers to the previous popup.
				if (dialogLayout == null) {
					return false;
				}
				dialogLayout.setId(1234567);
				builder.setView(dialogLayout);
			} else {

				if (!command.isNull("PopupMessage"))
					builder.setMessage(command.getString("PopupMessage"));
			}

			if (!command.isNull("PopupTitle"))
				builder.setTitle(command.getString("PopupTitle"));

			if (!command.isNull("PopupButton1"))
				builder.setPositiveButton(command.getString("PopupButton1"),
						(DialogInterface.OnClickListener) activity);
			if (!command.isNull("PopupButton2"))
				builder.setNegativeButton(command.getString("PopupButton2"),
						(DialogInterface.OnClickListener) activity);
			if (!command.isNull("PopupButton3"))
				builder.setNeutralButton(command.getString("PopupButton3"),
						(DialogInterface.OnClickListener) activity);

			popupDialog = builder.create();
			popupDialog
					.setOnDismissListener((DialogInterface.OnDismissListener) activity);

			popupDialog.show();
			success = true;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return success;

	}

	/**
	 * Accepts the named colors or decimal "r,g,b". "255,128,0" becomes 0xFFFF8000 through
	 * `Color.rgb`. Any other text returns 1234, which the apply methods treat as "no color". Every
	 * `rgb` result has alpha 0xFF and every named color is either 0 or fully opaque, so neither
	 * can equal 1234. A three-part value that is not numeric throws `NumberFormatException`.
	 */
	public static int parseColor(String arg) {

		int color = 0;

		if (arg.compareTo("BLACK") == 0)
			color = Color.BLACK;
		else if (arg.compareTo("WHITE") == 0)
			color = Color.WHITE;
		else if (arg.compareTo("DKGRAY") == 0)
			color = Color.DKGRAY;
		else if (arg.compareTo("GRAY") == 0)
			color = Color.GRAY;
		else if (arg.compareTo("LTGRAY") == 0)
			color = Color.LTGRAY;
		else if (arg.compareTo("RED") == 0)
			color = Color.RED;
		else if (arg.compareTo("GREEN") == 0)
			color = Color.GREEN;
		else if (arg.compareTo("BLUE") == 0)
			color = Color.BLUE;
		else if (arg.compareTo("CYAN") == 0)
			color = Color.CYAN;
		else if (arg.compareTo("MAGENTA") == 0)
			color = Color.MAGENTA;
		else if (arg.compareTo("YELLOW") == 0)
			color = Color.YELLOW;
		else if (arg.compareTo("TRANSPARENT") == 0)
			color = Color.TRANSPARENT;
		else {
			String[] items = arg.split(",");
			if (items.length == 3) {
				color = Color.rgb(Integer.parseInt(items[0]),Integer.parseInt(items[1]),Integer.parseInt(items[2]));
			} else {
			color = 1234;
			}
		}

		return color;

	}

	/**
	 * Splits a size into its number and unit: "12dp" gives "12" and "dp", and "50%" gives "50" and
	 * "%".
	 */
	Pattern sizePattern = Pattern.compile("([\\d.+-]+)([a-zA-Z%]*)");

	private final int DEFAULT_DIMENSION = 100;



	/**
	 * Views that are not a `TextView`, and unrecognised colors, are left unchanged.
	 */
	public static void applyTextColor(View target, String value) {

		if (target instanceof TextView) {
			int color = parseColor(value);
			if (color != 1234)
				((TextView) target).setTextColor(color);
		}
	}

	public static void applyBackgroundColor(View target, String value) {

		int color = parseColor(value);
		if (color != 1234)
			target.setBackgroundColor(color);
	}

	/**
	 * `value` must be non-empty. Optional brackets are stripped, then four comma-separated sizes
	 * give left, top, right and bottom. Any other count leaves all four at their `PGSSize`
	 * defaults. Padding is set only when left+right is below `screenWidth` and top+bottom below
	 * `screenHeight`. With an 800x600 screen, "[10,5,10,5]" is applied.
	 */
	public final void applyPadding(View target, String value) {

		if (value.charAt(0) == '[') {
			value = value.substring(1, value.length() - 1);
		}

		PGSSize[] sizes = new PGSSize[4];
		for (int i = 0; i < 4; i++)
			sizes[i] = new PGSSize(this);

		String[] items = value.split(",");
		if (items.length == 4) {
			for (int i = 0; i < items.length; i++) {

				sizes[i].parseSize(items[i]);

			}
		}
		if (screenWidth > (sizes[0].getHorizontal() + sizes[2].getHorizontal())
				&& screenHeight > (sizes[1].getVertical() + sizes[3].getVertical())) {
			target.setPadding(sizes[0].getHorizontal(), sizes[1].getVertical(),
					sizes[2].getHorizontal(), sizes[3].getVertical());
		}
	}

	/**
	 * Same parsing and screen-size limits as `applyPadding`. It only acts when the layout params
	 * already support margins, and it changes those params in place.
	 */
	public final void applyMargins(View target, String value) {

		if (target.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {

			if (value.charAt(0) == '[') {
				value = value.substring(1, value.length() - 1);
			}

			PGSSize[] sizes = new PGSSize[4];
			for (int i = 0; i < 4; i++)
				sizes[i] = new PGSSize(this);

			String[] items = value.split(",");
			if (items.length == 4) {
				for (int i = 0; i < items.length; i++) {

					sizes[i].parseSize(items[i]);

				}
			}
			if (screenWidth > (sizes[0].getHorizontal() + sizes[2].getHorizontal())
					&& screenHeight > (sizes[1].getVertical() + sizes[3].getVertical())) {
				((ViewGroup.MarginLayoutParams) target.getLayoutParams()).setMargins(
						sizes[0].getHorizontal(), sizes[1].getVertical(),
						sizes[2].getHorizontal(), sizes[3].getVertical());
			}

		}

	}

	/**
	 * Splits on "|" and ORs the known words. "LEFT|MIDDLE" gives LEFT | CENTER_VERTICAL. CENTER
	 * sets only the horizontal center, and unknown words are skipped.
	 */
	public static int parseGravity(String arg) {
		String[] items = arg.split("\\|");

		int gravity = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i].compareTo("LEFT") == 0)
				gravity |= Gravity.LEFT;
			else if (items[i].compareTo("RIGHT") == 0)
				gravity |= Gravity.RIGHT;
			else if (items[i].compareTo("CENTER") == 0)
				gravity |= Gravity.CENTER_HORIZONTAL;
			else if (items[i].compareTo("TOP") == 0)
				gravity |= Gravity.TOP;
			else if (items[i].compareTo("MIDDLE") == 0)
				gravity |= Gravity.CENTER_VERTICAL;
			else if (items[i].compareTo("BOTTOM") == 0)
				gravity |= Gravity.BOTTOM;
		}

		return gravity;

	}

	public static void applyGravity(View target, String value) {

		if (target instanceof TextView) {
			int gravity = ((TextView) target).getGravity();
			
			// Clears the old horizontal and vertical bits first, so a new value replaces the
			// alignment instead of merging with it. Other gravity bits are kept.
			gravity &= ~(Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.VERTICAL_GRAVITY_MASK);

			String[] items = value.split("\\|");

			for (int i = 0; i < items.length; i++) {
				if (items[i].compareTo("LEFT") == 0)
					gravity |= Gravity.LEFT;
				else if (items[i].compareTo("RIGHT") == 0)
					gravity |= Gravity.RIGHT;
				else if (items[i].compareTo("CENTER") == 0)
					gravity |= Gravity.CENTER_HORIZONTAL;
				else if (items[i].compareTo("TOP") == 0)
					gravity |= Gravity.TOP;
				else if (items[i].compareTo("MIDDLE") == 0)
					gravity |= Gravity.CENTER_VERTICAL;
				else if (items[i].compareTo("BOTTOM") == 0)
					gravity |= Gravity.BOTTOM;
			}
			((TextView)target).setGravity(gravity);

		}

	}

	/**
	 * TAlign's value for the text objects: "horizontal,vertical", for example LEFT|TOP gives
	 * "LEFT,TOP". A part matching none of the three cases stays empty, as in ",TOP".
	 */
	public static String textAlignToString(int gravity) {
		String value = "";
		// `START` masked with `HORIZONTAL_GRAVITY_MASK` leaves the LEFT bits, so it is reported as
		// "LEFT".
		int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		if (horizontal == Gravity.LEFT) value += "LEFT";
		else if (horizontal == Gravity.RIGHT) value += "RIGHT";
		else if (horizontal == Gravity.CENTER_HORIZONTAL) value += "CENTER";
		value += ",";
		int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
		if (vertical == Gravity.TOP) value += "TOP";
		else if (vertical == Gravity.BOTTOM) value += "BOTTOM";
		else if (vertical == Gravity.CENTER_VERTICAL) value += "MIDDLE";
		return value;
	}

	/**
	 * Produces the same words `parseGravity` accepts, vertical first and then horizontal, joined
	 * by "|". `Gravity.CENTER` gives "MIDDLE|CENTER" and TOP|RIGHT gives "TOP|RIGHT". The
	 * horizontal word is added only when some horizontal bit is set.
	 */
	public static String gravityToString(int gravity) {
		String ret = "";
		int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
		if (vertical == Gravity.TOP) ret = "TOP";
		else if (vertical == Gravity.CENTER_VERTICAL) ret = "MIDDLE";
		else if (vertical == Gravity.BOTTOM) ret = "BOTTOM";
		
		if ((gravity&(Gravity.LEFT|Gravity.CENTER_HORIZONTAL|Gravity.RIGHT))!=0) {
			if (ret.length()>0) ret = ret + "|";
			int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
			if (horizontal == Gravity.LEFT) ret = ret + "LEFT";
			else if (horizontal == Gravity.CENTER_HORIZONTAL) ret = ret + "CENTER";
			else if (horizontal == Gravity.RIGHT) ret = ret + "RIGHT";
		}
		return ret;
	}

}

/*
 * Runs the app's single screen and routes UI events to one shared PGSCommand. Button clicks, grid
 * and dropdown item events and slide-bar touches each read a handler string stored on the view and
 * pass it to handleCommand with an action code. Popup dialogs report the chosen button over the
 * connection when they close. onCreate either builds a new PGSCommand from the saved preferences
 * and connects, or restores it from the Bundle. The later lifecycle calls forward to that command,
 * so command must be set in onCreate before onStart and onResume dereference it.
 */
package draretec.pgsmonitor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.Objects;

import draretec.pgsmonitor.Objects.PGSSlideBar;
import draretec.pgsmonitor.Objects.PGSSlideBarListener;

public class PGSMonitorActivity extends Activity
implements View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, PGSSlideBarListener
{
	private final String logTag = "PG@PGSMonitorActivity:";

	public View view;
	/**
	 * Holds the last button clicked in a popup; onDismiss reads it and then resets it to 0.
	 */
	private int	dialogResult = 0;
	public PGSCommand command = null;
	private Dialog waitDialog = null;
    /**
     * Counts progress changes since the slide command last fired; 0 means the next changed value
     * fires it again.
     */
    int slideCount = 0;
    private final int delayMillis = 100;
	/**
	 * Receives the delayed message 0, carrying the slide bar, that onSlideProgress posts.
	 */
	final Handler handler = new SlideHandler(this);
	/**
	 * Holds the last slide value seen, so repeated equal values are dropped in onSlideProgress.
	 */
	int slideValue;
	
	/**
	 * Set in onCreate, so it points at the most recently created activity.
	 */
	public static PGSMonitorActivity instance = null;
	
	private static boolean isLegacyDevice()
	{
		// True for API level 10 and below; setScreenSize takes it as its third argument, and the
		// log labels it "Mobile".
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			return true;
		else
			return false;
	}

	/**
	 * 待ち受け画面の開始
	 */
	public final void startWait()
	{
        Log.v(logTag, "StartWait in");
        // Only one wait dialog exists at a time, so a repeated startWait does nothing until
        // stopWait clears the field.
        if(this.waitDialog==null)
        {
        	LoadingDialog dialog = new LoadingDialog(this, this);
        	dialog.show();
        	this.waitDialog = dialog;
        }
        Log.v(logTag, "StartWait out");
	}

	/**
	 * 待ち受け画面の終了
	 */
	public final void stopWait()
	{
        Log.v(logTag, "StopWait in");
        // Clearing the field lets a later startWait create a new dialog; calling this again does
        // nothing.
        if(this.waitDialog!=null)
        {
        	this.waitDialog.dismiss();
        	this.waitDialog = null;
        }
        Log.v(logTag, "StopWait out");
	}

	/**
	 * onClick (Button押下時の動作)
	 */
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			// The settings dialog's button saves the settings instead of running a view handler.
			case R.integer.IPSET_DLG:
				if(command != null)
				{
					command.saveSettings(this);
				}
				break;
			default:
				if(command != null)
				{
					// Other views carry their handler string under TAGOBJ_ONCLICK; a missing or
					// empty string means the click does nothing.
					String tag = (String)view.getTag(R.integer.TAGOBJ_ONCLICK);
					if(tag != null && tag.length() > 0)
					{
						command.handleCommand(tag, view, R.integer.ACTION_ON_CLICK);
					}
				}
				break;
		}

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if(parent != null)
		{
			// コンボボックスの動作設定の取得
			String onClickTag = (String)parent.getTag(R.integer.TAGOBJ_ONCLICK);
			if(onClickTag != null && onClickTag.length() > 0 && command != null)
			{
				// ViewEntryの生成
				ViewEntry holder = new ViewEntry(Objects.requireNonNull(command));
				holder.view = view;
				holder.position = position;
				holder.timestamp = id;
				parent.setTag(R.integer.TAGOBJ_GRIDADAPTER_HOLDER, holder);
				// コマンドの実行
				command.handleCommand(onClickTag, parent, R.integer.ACTION_GRID_ITEM_CLICK);
			}
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		if(parent != null)
		{
			// コンボボックスの動作設定の取得
			String onClickTag = (String)parent.getTag(R.integer.TAGOBJ_ONCLICK);
			if(onClickTag != null && onClickTag.length() > 0 && command != null)
			{
				// ViewEntryの生成
				ViewEntry holder = new ViewEntry(Objects.requireNonNull(command));
				holder.view = view;
				holder.position = position;
				holder.timestamp = id;
				parent.setTag(R.integer.TAGOBJ_GRIDADAPTER_HOLDER, holder);
				// コマンドの実行
				command.handleCommand(onClickTag, parent, R.integer.ACTION_DROPDOWN_ITEM_SELECTED);
			}
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	/**
	 * onClick (ボタン選択で呼ばれるイベント)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Only records the button; the report to the connection happens once the dialog is
		// dismissed.
		this.dialogResult = which;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		String dialogResult = "Cancel";
		
		// Positive maps to Button1, negative to Button2 and neutral to Button3; anything else,
		// including 0 when no button was clicked, maps to Cancel.
		switch(this.dialogResult)
		{
			case DialogInterface.BUTTON_POSITIVE:
				dialogResult = "Button1";
				break;

			case DialogInterface.BUTTON_NEUTRAL:
				dialogResult = "Button3";
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				dialogResult = "Button2";
				break;

			default:
				dialogResult = "Cancel";
				break;
		}
		
		// Builds a single-quoted object; a positive click ends with
		// ,'ActionName':'Button1','ActionType':'PopupClosed'} after the session parameters.
		String events = "{'Command':'CONDITION'";
		events += command.connection.getSessionParam();
		events += String.format(",'ActionName':'%s','ActionType':'PopupClosed'", dialogResult);
		events += "}";
		command.connection.sendCommand("CONDITION", events);
		command.popupDialog = null;
		// The reset makes a later dismissal with no button click report Cancel.
		this.dialogResult = 0;	
	}
	
	/**
	 * スライドバー操作時の処理（手をはなした時）
	 */
	@Override
	public final void onSlideReleased(PGSSlideBar obj)
	{
    	if(command != null)
    	{
    		// Resetting lets the next progress change fire the slide command again.
    		this.slideCount = 0;
			String onReleaseTag = (String)obj.getTag(R.integer.TAGOBJ_ONRELEASE);
			if(onReleaseTag != null && onReleaseTag.length() > 0)
			{
				command.handleCommand(onReleaseTag, obj, R.integer.ACTION_SLIDE_ON_RELEASE);
			}

    	}
	}

	/**
	 * スライドバー操作時の処理（触った時）
	 */
	@Override
	public final void onSlideTouched(PGSSlideBar obj, int value)
	{
    	if(command != null)
    	{
			String onTouchTag = (String)obj.getTag(R.integer.TAGOBJ_ONTOUCH);
			if(onTouchTag != null && onTouchTag.length() > 0)
			{
				// Recording the touched value makes an immediate progress event with the same
				// value be ignored.
				this.slideValue = value;
				command.handleCommand(onTouchTag, obj, R.integer.ACTION_SLIDE_ON_TOUCH);
			}
    	}
	}

	@Override
	public final void onSlideProgress(PGSSlideBar obj, int value)
	{
		// 1スライドに1回だけイベントをあげる。
		if(command != null && this.slideValue != value)
		{
			this.slideValue = value;
			// Only the first change fires the slide command and schedules message 0 after
			// delayMillis (100 ms). Later changes only increase slideCount until it is reset to 0,
			// which onSlideReleased also does.
			if(slideCount == 0)
			{
				String onSlideTag = (String)obj.getTag(R.integer.TAGOBJ_ONSLIDE);
				if(onSlideTag != null && onSlideTag.length() > 0)
				{
					command.handleCommand(onSlideTag, obj, R.integer.ACTION_SLIDE_ON_SLIDE);
					slideCount = 1;
					Message msg = new Message();
					msg.what = 0;
					msg.obj = obj;
					handler.sendMessageDelayed(msg, delayMillis);
				}
			}
			else	
				slideCount++;
		}
	}

	/**
	 * オプションメニューの処理
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The item ids 2 to 5 are the cases in onOptionsItemSelected: reconnect, register an IP
		// address, exit and erase data.
		menu.add(0, 3, 0, "再接続");
		menu.add(0, 2, 0, "IPアドレス登録");
		menu.add(0, 4, 0, "終了");
		menu.add(0, 5, 0, "データを消去");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menu)
	{
		boolean result = true;
		switch (menu.getItemId())
		{
			case 2:
				if(command != null)
					command.showSettings(this, this);
				break;

			case 3:
				if(command != null)
					command.resetSession();
				break;

			case 4:
				finish();
				break;
				
			case 5:
				// このアプリのPreferenceの初期化
				if(getSharedPreferences("app_data", Context.MODE_PRIVATE).edit().clear().commit() == false) {
					Toast.makeText(this, "Preferenceの削除に失敗しました", Toast.LENGTH_LONG).show();
				}
				// このアプリのファイルの削除
				for(String pathname : fileList()) {
					deleteFile(pathname);
				}
				command.clearCache();
				break;
				
			default:
				result = super.onOptionsItemSelected(menu);
				break;
		}
		return result;
	}

	/**
	 * 画面向きが変わった時の処理
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Passes the new display size first, so clearDialogContents runs after the size is
		// updated.
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		command.setScreenSize(d.getWidth(), d.getHeight(), isLegacyDevice());

		String m = String.format("onConfigurationChanged %dx%d", d.getWidth(), d.getHeight());
		m += isLegacyDevice() ? " Mobile" : " Pad"; 
		m += " 向きが変わった";
		Log.v(logTag, m);
		
		command.clearDialogContents();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * onCreate (アプリケーションの開始)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate, so instance is already assigned while the rest of onCreate
		// runs.
		PGSMonitorActivity.instance = this;
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Permits everything for this thread's StrictMode policy, so disk or network work on the
		// main thread is not flagged.
		StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(tp);

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// On a fresh start the command is built, sized, given the stored settings (or their
		// defaults, such as port 5000 and type 0) and only then connected.
		if(savedInstanceState == null)
		{
	        Log.v(logTag, "onCreate. NEW!");
            Toast.makeText(this, "保存データの読み出し onCreate. NEW!", Toast.LENGTH_SHORT).show();
			this.command = new PGSCommand(this);
			
			command.setActivity(this);
			// OSデバイスごとの初期化
			command.setScreenSize(d.getWidth(), d.getHeight(), isLegacyDevice());
	    	// ユーザー設定の復元
			SharedPreferences pref = getSharedPreferences("app_data", Context.MODE_PRIVATE);
	    	String user = pref.getString("user", "guest");
	    	String password = pref.getString("password", "guest");
	    	int type = pref.getInt("type", 0);
	    	String address = pref.getString("ipaddress", "server.example");
	    	int portNo = pref.getInt("port", 5000);
	    	String path = pref.getString("uri", "");
	    	command.applySettings(user, password, type, address, portNo, path);
	        command.connect();
		}
		else
		{
	        Log.v(logTag, "onCreate. BACK!");
			// The restored command gets this activity only later, in onRestoreInstanceState.
			this.command = savedInstanceState.getParcelable("command");
		}
	}

	/**
	 * onPause (他画面に所有権が移った時)
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
        Log.v(logTag, String.format("onPause dialog:%s", this.command==null?"null":command.getDialogName()));
	}

	/**
	 * onResume (画面に所有権が戻った時)
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
        Log.v(logTag, String.format("onResume dialog:%s", this.command==null?"null":command.getDialogName()));
        command.resume();
	}

	/**
	 * onSaveInstanceState (画面が消える直前に実行)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
        Log.v(logTag, String.format("onSaveInstanceState dialog:%s", this.command==null?"null":command.getDialogName()));
        if(command != null)
        {
        	// The "command" key must match the one read in onCreate; after parcelling, the command
        	// is marked saved and its session is reset.
        	outState.putParcelable("command", command);
        	command.setSaved(true);
        	command.resetSession();
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
        Log.v(logTag, String.format("onRestoreInstanceState"));
        Toast.makeText(this, "保存データの読み出し", Toast.LENGTH_SHORT).show();
        command.setActivity(this);
	}

	/**
	 * onStart (画面が表示された時)
	 */
	@Override
	public void onStart()
	{
		super.onStart();
        Log.v(logTag, String.format("onStart dialog:%s", this.command==null?"null":command.getDialogName()));
        // No null check here, so command must already be set by onCreate.
        command.start();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
        Log.v(logTag, String.format("onStop dialog:%s", this.command==null?"null":command.getDialogName()));
        if(command != null)
        	command.stop();
	}

	/**
	 * onDestroy (アプリケーション終了)
	 */
	@Override
	protected void onDestroy()
	{
        super.onDestroy();
        
        Log.v(logTag, String.format("onDestroy dialog:%s", this.command==null?"null":command.getDialogName()));
    	if(command != null)
    		command.destroy();
    	// Ends the whole process after the command is destroyed.
    	System.exit(0);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Returns true, reporting Back as handled, when closeDialog(false, null) returns false
            // and there is no dialog list, no socket or no dialog left; otherwise it returns
            // false.
            if((command == null || !command.closeDialog(false, null))
                    && (command.dialogs == null || command.connection.socket == null || command.dialogs.size() <= 0)) {
                return true;
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);

    }

}

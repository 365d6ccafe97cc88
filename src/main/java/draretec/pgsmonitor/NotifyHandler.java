/*
 * Routes notification messages by their what code to the PGSCommand given at construction, on the
 * thread of the Looper this Handler is bound to. Text notices and errors become toasts over the
 * connection's activity. Received data goes to onReceive, connection events go to onConnected or
 * onConnectionTimeout, and send requests go out as GETFILE commands. Codes 560 and 561 start and
 * stop the wait display, and unknown codes are ignored.
 */
package draretec.pgsmonitor;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

final class NotifyHandler extends Handler{
	final PGSCommand command;
	NotifyHandler(PGSCommand inCommand)
	{
		command = inCommand;
	}
	 
	@Override
	public final void handleMessage(Message msg){
		switch(msg.what){
			case 500://******メッセージ出力
				Log.v("PG@PGSCommand:","handleMessage NOTIFY_MESSAGE");
				// msg.obj must be a String here and in 510, 530 and 531, or the cast throws.
				Toast.makeText(command.connection.activity, (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 510://******エラー表示
				Log.v("PG@PGSCommand:","handleMessage NOTIFY_ERROR");
				Toast.makeText(command.connection.activity, (String)msg.obj, Toast.LENGTH_LONG).show();
				break;
			case 520://******受信
				Log.v("PG@PGSCommand:","handleMessage NOTIFY_ONRECEIVE");
				// For 520 the obj must be a ReceivedMessage; its message and fileName are passed
				// on with a null third argument and the on-receive action id.
				ReceivedMessage message = (ReceivedMessage)msg.obj;
				command.onReceive(message.message,message.fileName,null,R.integer.ACTION_ON_RECEIVE);
				break;
			case 530://******接続エラー
				Log.v("PG@PGSCommand:","handleMessage NOTIFY_CONNECTION_TIMEOUT");
				Toast.makeText(command.connection.activity, (String)msg.obj, Toast.LENGTH_SHORT).show();
				command.onConnectionTimeout();
				break;
			case 531://******接続断
				Log.v("PG@PGSCommand:","handleMessage NOTIFY_CONNECTION_CLOSED");
				Toast.makeText(command.connection.activity, (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 532://******接続完了
				Log.v("PG@PGSCommand:","handleMessage NOTIFY_ONCONNECTED");
				command.onConnected();
				break;
			case 533://******送信要求
				Log.v("PG@PGSCommand:","handleMessage NOTIFY_SENDREQUEST");
				// The String obj is sent as the argument of a GETFILE command on the shared
				// connection.
				command.connection.sendCommand("GETFILE",(String)msg.obj);
				break;
			// For 560 and 561 the connection's activity must be a PGSMonitorActivity, or the cast
			// throws.
			case 560://******ウェイト開始
				((PGSMonitorActivity)command.connection.activity).startWait();
				break;
			case 561://******ウェイト終了
				((PGSMonitorActivity)command.connection.activity).stopWait();
				break;
		}
	}
}

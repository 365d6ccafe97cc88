/*
 * Handler that turns timer message 100, whose obj carries a name, into a handleCommand call tagged
 * as a slide-on-timer action; other codes are ignored.
 */
package draretec.pgsmonitor;

import android.os.Handler;
import android.os.Message;

final class TimerHandler extends Handler{
	final PGSCommand command;
	
	TimerHandler(PGSCommand inCommand)
	{
		command = inCommand;
	}
	 
	@Override
	public final void handleMessage(Message msg){
		switch(msg.what){
			case 100://*****タイマー経過
				String name = (String)msg.obj;
				command.handleCommand(name,null,R.integer.ACTION_SLIDE_ON_TIMER);
				break;
		}
	}
}

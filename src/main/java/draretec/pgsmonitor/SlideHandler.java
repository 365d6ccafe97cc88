/*
 * Throttles slide events of a PGSSlideBar through the activity's shared slideCount. A message
 * arriving with slideCount above 1 runs the slide action once, resets the count to 1 and posts a
 * follow-up 100 ms later; a tick with the count at 1 or less sets it to 0, ending the cycle.
 * Example: count 3 runs the action and reposts, then an unchanged count 1 stops it.
 */
package draretec.pgsmonitor;

import android.os.Handler;
import android.os.Message;

import draretec.pgsmonitor.Objects.PGSSlideBar;

final class SlideHandler extends Handler {
    final PGSMonitorActivity activity;

    SlideHandler(PGSMonitorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (this.activity.slideCount > 1) {
            PGSSlideBar view = (PGSSlideBar) msg.obj;
            String action = (String) view.getTag(R.integer.TAGOBJ_ONSLIDE);
            this.activity.command.handleCommand(action, view, R.integer.ACTION_SLIDE_ON_SLIDE);
            this.activity.slideCount = 1;
            Message msgNew = new Message();
            msgNew.what = 0;
            msgNew.obj = view;
            this.sendMessageDelayed(msgNew, 100);
        } else
            this.activity.slideCount = 0;
    }
}

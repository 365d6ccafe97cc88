/*
 * Returns a page that was dragged right back toward left 0. Each run moves currentView left by
 * part of its offset, keeps prevView, if any, against its left edge and reposts every 10 ms. Once
 * the left edge is under 5 px, it stops and shows currentView again.
 */
package draretec.pgsmonitor.GroupObject;

import android.util.Log;

final class StayLeftScrollRunnable implements Runnable {
    final PGSPageSlideView owner;

    StayLeftScrollRunnable(PGSPageSlideView o) {
        owner = o;
    }

    @Override
    public final void run() {
        int step = 5;

        if (owner.currentView.getLeft() >= 5)
        {
            // move 30% of the remaining distance every 10ms, at least 5px
            if ((int)(owner.currentView.getLeft() * 0.3) >= 5)
            {
                // A left edge of 50 gives a step of 15 and moves it to 35; below 17 the int of 30%
                // is under 5, so the step is 5.
                step = (int)(owner.currentView.getLeft() * 0.3);
            }
            owner.currentView.offsetLeftAndRight(-step);

            if (owner.prevView != null) {
                owner.prevView.layout(owner.currentView.getLeft() - owner.prevView.getWidth(), owner.prevView.getTop(),
                                    owner.currentView.getLeft(), owner.prevView.getBottom());
                owner.prevView.invalidate();
            }
            owner.currentView.invalidate();
            owner.handler.postDelayed(this, 10);
        } else {
            // Cancels any pending post of the owner's slideRunnable so the settled page is not
            // moved again.
            owner.handler.removeCallbacks(owner.slideRunnable);
            owner.finishScroll();
            owner.showPage(owner.currentView);
            Log.v(owner.logTag, "ACTION_UP Auto scroll end. to Stay L.");
        }
    }
}

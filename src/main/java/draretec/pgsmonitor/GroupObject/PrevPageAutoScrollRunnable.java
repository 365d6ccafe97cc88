/*
 * Animates a backward page change: each run slides currentView right by part of the distance left
 * to its own width. It keeps prevView, if present, flush against its left edge and reposts itself
 * every 10 ms. When less than 5 px remain, it stops and shows prevView.
 */
package draretec.pgsmonitor.GroupObject;

import android.util.Log;

final class PrevPageAutoScrollRunnable implements Runnable {
    final PGSPageSlideView owner;

    PrevPageAutoScrollRunnable(PGSPageSlideView o) {
        owner = o;
    }

    @Override
    public final void run() {
        int step = 5;

        if (owner.currentView.getLeft() <= (owner.currentView.getWidth() - 5))
        {
            // move 30% of the remaining distance every 10ms, at least 5px
            if ((int)((owner.currentView.getWidth() - owner.currentView.getLeft())*0.3) >= 5)
            {
                // With a width of 400 and a left of 100, 300 px remain, so the step is 90 and left
                // becomes 190; under 17 px remaining the step is 5.
                step = (int)((owner.currentView.getWidth() - owner.currentView.getLeft())*0.3);
            }
            owner.currentView.offsetLeftAndRight(step);
            if (owner.prevView != null) {
                owner.prevView.layout(owner.currentView.getLeft() - owner.prevView.getWidth(), owner.prevView.getTop(),
                                    owner.currentView.getLeft(), owner.prevView.getBottom());
                owner.prevView.invalidate();
            }
            owner.currentView.invalidate();
            owner.handler.postDelayed(this, 10);
        } else {
            // Removes any queued post of the owner's slideRunnable so no frame runs after the page
            // is settled.
            owner.handler.removeCallbacks(owner.slideRunnable);
            owner.finishScroll();
            owner.showPage(owner.prevView);
            Log.v(owner.logTag, "ACTION_UP Auto scroll end. to Prev.");
        }
    }
}

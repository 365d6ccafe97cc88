/*
 * Animates a forward page change on the owner's handler. Each run slides currentView left, lays
 * nextView flush against its right edge and posts itself again after 10 ms. Once currentView's
 * right edge drops below 5 px, it stops and shows nextView.
 */
package draretec.pgsmonitor.GroupObject;

import android.util.Log;

final class NextPageAutoScrollRunnable implements Runnable {
    final PGSPageSlideView owner;

    NextPageAutoScrollRunnable(PGSPageSlideView o) {
        owner = o;
    }

    @Override
    public final void run() {
        int step = 5;

        if (owner.currentView.getRight() >= 5)
        {
            // move 30% of the remaining distance every 10ms, at least 5px
            if ((int)(owner.currentView.getRight() * 0.3) >= 5)
            {
                // A right edge of 200 moves by 60 to 140, then by 42 to 98; below 17 px the step
                // stays at 5, so the edge reaches under 5 and the loop ends.
                step = (int)(owner.currentView.getRight()*0.3);
            }
            owner.currentView.offsetLeftAndRight(-step);
            owner.nextView.layout(owner.currentView.getRight(), owner.nextView.getTop(),
                                owner.currentView.getRight() + owner.nextView.getWidth(), owner.nextView.getBottom());
            owner.currentView.invalidate();
            owner.nextView.invalidate();
            owner.handler.postDelayed(this, 10);
        } else {
            // Cancels any pending post of the owner's slideRunnable before the page is settled and
            // shown.
            owner.handler.removeCallbacks(owner.slideRunnable);
            owner.finishScroll();
            owner.showPage(owner.nextView);
            Log.v(owner.logTag, "ACTION_UP Auto scroll end. to Next.");
        }
    }
}

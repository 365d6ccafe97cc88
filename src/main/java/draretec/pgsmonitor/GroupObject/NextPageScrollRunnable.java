/*
 * Slides the current page off to the left in 10 ms frames posted on the owner's handler, keeping
 * nextView attached to its right edge. When the right edge falls under 5 px, the slide ends and
 * nextView becomes the shown page.
 */
package draretec.pgsmonitor.GroupObject;

import android.util.Log;

final class NextPageScrollRunnable implements Runnable {
    final PGSPageSlideView owner;

    NextPageScrollRunnable(PGSPageSlideView o) {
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
                // For example, a right edge of 100 gives a step of 30 and moves it to 70; from 16
                // px down, int(0.3 * 16) is 4, so the minimum step of 5 is used.
                step = (int)(owner.currentView.getRight()*0.3);
            }
            owner.currentView.offsetLeftAndRight(-step);
            owner.nextView.layout(owner.currentView.getRight(), owner.nextView.getTop(),
                                owner.currentView.getRight() + owner.nextView.getWidth(), owner.nextView.getBottom());
            owner.currentView.invalidate();
            owner.nextView.invalidate();
            owner.handler.postDelayed(this, 10);
        } else {
            // Stops further queued frames of the owner's slideRunnable so nothing moves the views
            // after showPage.
            owner.handler.removeCallbacks(owner.slideRunnable);
            owner.finishScroll();
            owner.showPage(owner.nextView);
            Log.v(owner.logTag, "ACTION_UP Auto scroll end. to Next.");
        }
    }
}

/*
 * Moves the current page right toward a left offset equal to its width in 10 ms frames on the
 * owner's handler. prevView, when set, follows against its left edge. Once fewer than 5 px are
 * left, the animation ends and prevView is shown.
 */
package draretec.pgsmonitor.GroupObject;

import android.util.Log;

final class PrevPageScrollRunnable implements Runnable {
    final PGSPageSlideView owner;

    PrevPageScrollRunnable(PGSPageSlideView o) {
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
                // For example, a width of 300 and a left of 0 leave 300 px, so the step is 90; the
                // next frame leaves 210 and steps 63.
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
            // Drops pending posts of the owner's slideRunnable before finishing the scroll and
            // showing the page.
            owner.handler.removeCallbacks(owner.slideRunnable);
            owner.finishScroll();
            owner.showPage(owner.prevView);
            Log.v(owner.logTag, "ACTION_UP Auto scroll end. to Prev.");
        }
    }
}

/*
 * Returns a page that was dragged left back toward its place. While currentView's left edge is at
 * most 5, each run moves it right by part of the negative offset, keeps nextView, if any, against
 * its right edge and reposts every 10 ms. When the left edge passes 5, it stops and shows
 * currentView.
 */
package draretec.pgsmonitor.GroupObject;

import android.util.Log;

final class StayRightScrollRunnable implements Runnable {
    final PGSPageSlideView owner;

    StayRightScrollRunnable(PGSPageSlideView o) {
        owner = o;
    }

    @Override
    public final void run() {
        int step = 5;

        if (owner.currentView.getLeft() <= 5)
        {
            // move 30% of the remaining distance every 10ms, at least 5px
            if ((int)(-owner.currentView.getLeft() * 0.3) >= 5)
            {
                // A left edge of -100 gives a step of 30 and moves it to -70; above -17 the step
                // stays at 5.
                step = (int)(-owner.currentView.getLeft()*0.3);
            }
            owner.currentView.offsetLeftAndRight(step);

            if (owner.nextView != null) {
                owner.nextView.layout(owner.currentView.getRight(), owner.nextView.getTop(),
                                    owner.currentView.getRight() + owner.nextView.getWidth(), owner.nextView.getBottom());
                owner.nextView.invalidate();
            }
            owner.currentView.invalidate();
            owner.handler.postDelayed(this, 10);
        } else {
            // Removes any queued post of the owner's slideRunnable before the scroll is finished
            // and the page shown.
            owner.handler.removeCallbacks(owner.slideRunnable);
            owner.finishScroll();
            owner.showPage(owner.currentView);
            Log.v(owner.logTag, "ACTION_UP Auto scroll end. to Stay R.");
        }
    }
}

/*
 * Callbacks for when a PGSSlideBar is touched, slid or released.
 */
package draretec.pgsmonitor.Objects;

public interface PGSSlideBarListener 
{
	void onSlideReleased(PGSSlideBar bar);
	void onSlideProgress(PGSSlideBar bar, int value);
	void onSlideTouched(PGSSlideBar bar, int value);
}

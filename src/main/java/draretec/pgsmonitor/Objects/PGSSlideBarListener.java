package draretec.pgsmonitor.Objects;

/**
 * Callbacks for slide bar events, passing the bar and its value.
 */
public interface PGSSlideBarListener 
{
	void onSlideStart(PGSSlideBar bar);
	void onSlideProgress(PGSSlideBar bar, int value);
	void onSlideEnd(PGSSlideBar bar, int value);
}

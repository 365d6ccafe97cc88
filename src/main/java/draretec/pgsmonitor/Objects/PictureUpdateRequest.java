/*
 * Retry task for a PGSPicture update. It reposts itself on the picture's handler and counts passes
 * in the picture's own pendingCount field.
 */
package draretec.pgsmonitor.Objects;

import android.util.Log;

/**
 * Polls every 200 ms until pendingCount reaches 50 (about 10 seconds), then gives up and forces
 * tryUpdate.
 */
final class PictureUpdateRequest implements Runnable
{
	final PGSPicture picture;
	
	PictureUpdateRequest(PGSPicture picture)
	{
		this.picture = picture;
	}

    @Override
    public final void run() 
    {
    	if (this.picture.pendingCount < 50)
    	{
    		if (this.picture.pendingCount == 0)
    			Log.v(this.picture.logTag, String.format("UpdateDrawableRequest:ちょっとまってみます %s", picture.pendingName));

    		this.picture.handler.postDelayed(this, 200);
    		this.picture.pendingCount++;

        }else
        {
        	// The picture's pending updateTask is dropped before the forced tryUpdate. The counter
        	// is then reset, so a later request waits the full time again.
        	this.picture.handler.removeCallbacks(this.picture.updateTask);
        	this.picture.tryUpdate();
    		this.picture.pendingCount = 0;
			Log.e(this.picture.logTag, String.format("UpdateDrawableRequest:あきらめます %s", picture.pendingName));
        }
    }
}

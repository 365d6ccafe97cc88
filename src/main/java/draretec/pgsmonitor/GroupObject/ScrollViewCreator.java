/*
 * Reconstructs a PGSScrollView from a parcel with the activity's static instance as Context, and
 * creates PGSScrollView arrays for the parcel framework.
 */
package draretec.pgsmonitor.GroupObject;

import android.os.Parcel;
import android.os.Parcelable;

import draretec.pgsmonitor.PGSMonitorActivity;

final class ScrollViewCreator implements Parcelable.Creator {
	
	@Override
	public final Object createFromParcel(Parcel in) {
		return(new PGSScrollView(PGSMonitorActivity.instance, in));
	}
	
	@Override
	public final Object[] newArray(int size) {
		return(new PGSScrollView[size]);
	}
}

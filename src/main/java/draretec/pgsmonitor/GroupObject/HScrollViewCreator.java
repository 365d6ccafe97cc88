package draretec.pgsmonitor.GroupObject;

import android.os.Parcel;
import android.os.Parcelable;

import draretec.pgsmonitor.PGSMonitorActivity;

/**
 * Rebuilds a PGSHScrollView from a parcel using PGSMonitorActivity.instance, which must be set
 * first.
 */
final class HScrollViewCreator implements Parcelable.Creator {
	
	@Override
	public final Object createFromParcel(Parcel in) {
		return(new PGSHScrollView(PGSMonitorActivity.instance, in));
	}
	
	@Override
	public final Object[] newArray(int size) {
		return(new PGSHScrollView[size]);
	}
}

/*
 * Rebuilds a PGSLinearLayout from parcel data, passing the activity's static instance as Context,
 * and supplies PGSLinearLayout arrays on request.
 */
package draretec.pgsmonitor.GroupObject;

import android.os.Parcel;
import android.os.Parcelable;

import draretec.pgsmonitor.PGSMonitorActivity;

final class LinearLayoutCreator implements Parcelable.Creator {
	
	@Override
	public final Object createFromParcel(Parcel in) {
		return(new PGSLinearLayout(PGSMonitorActivity.instance, in));
	}
	
	@Override
	public final Object[] newArray(int size) {
		return(new PGSLinearLayout[size]);
	}
}

/*
 * Turns parcel data into a PGSRadioGroup, using the activity's static instance as Context, and
 * returns PGSRadioGroup arrays of the requested size.
 */
package draretec.pgsmonitor.GroupObject;

import android.os.Parcel;
import android.os.Parcelable;

import draretec.pgsmonitor.PGSMonitorActivity;

final class RadioGroupCreator implements Parcelable.Creator {
	
	@Override
	public final Object createFromParcel(Parcel in) {
		return(new PGSRadioGroup(PGSMonitorActivity.instance, in));
	}
	
	@Override
	public final Object[] newArray(int size) {
		return(new PGSRadioGroup[size]);
	}
}

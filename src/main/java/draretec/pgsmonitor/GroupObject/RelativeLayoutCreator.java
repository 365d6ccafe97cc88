/*
 * Rebuilds a PGSRelativeLayout from a parcel, using the activity's static instance as context, and
 * makes typed arrays of them.
 */
package draretec.pgsmonitor.GroupObject;

import android.os.Parcel;
import android.os.Parcelable;

import draretec.pgsmonitor.PGSMonitorActivity;

final class RelativeLayoutCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel in)
	{
		return new PGSRelativeLayout(PGSMonitorActivity.instance,in);
	}
			
	@Override
	public final Object[] newArray(int size)
	{
		return new PGSRelativeLayout[size];
	}
}

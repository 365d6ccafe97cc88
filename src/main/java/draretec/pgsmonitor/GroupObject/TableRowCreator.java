/*
 * Rebuilds a PGSTableRow from a parcel, using the activity's static instance as context, and makes
 * typed arrays of them.
 */
package draretec.pgsmonitor.GroupObject;

import android.os.Parcel;
import android.os.Parcelable;

import draretec.pgsmonitor.PGSMonitorActivity;

final class TableRowCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel in)
	{
		return new PGSTableRow(PGSMonitorActivity.instance,in);
	}
			
	@Override
	public final Object[] newArray(int size)
	{
		return new PGSTableRow[size];
	}
}

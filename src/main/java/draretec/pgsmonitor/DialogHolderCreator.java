/*
 * Builds a DialogHolder from a Parcel through its Parcel constructor and allocates DialogHolder
 * arrays, logging each call under DialogHolder's log tag.
 */
package draretec.pgsmonitor;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

final class DialogHolderCreator implements Parcelable.Creator {
	@Override
	public Object createFromParcel(Parcel in) {
        Log.v("PG@DialogHolder:", "createFromParcel new DialogHolder(in)");
		return new DialogHolder(in);
	}

	@Override
	public Object[] newArray(int size) {
        Log.v("PG@DialogHolder:", String.format("new DialogHolder[%d]", size));
		return new DialogHolder[size];
	}
}

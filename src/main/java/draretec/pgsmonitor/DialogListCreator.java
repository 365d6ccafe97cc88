/*
 * Rebuilds a DialogList from a Parcel through its Parcel constructor and allocates DialogList
 * arrays, logging each call under DialogList's log tag.
 */
package draretec.pgsmonitor;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

final class DialogListCreator implements Parcelable.Creator {
	@Override
	public Object createFromParcel(Parcel in) {
        Log.v("PG@DialogList:", "new DialogList(in)");
		return new DialogList(in);
	}

	@Override
	public Object[] newArray(int size) {
        Log.v("PG@DialogList:", "new DialogList[]");
		return new DialogList[size];
	}
}

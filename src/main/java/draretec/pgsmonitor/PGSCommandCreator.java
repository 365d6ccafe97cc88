/*
 * Parcelable.Creator that rebuilds PGSCommand objects through their Parcel constructor and
 * allocates PGSCommand arrays of a requested size.
 */
package draretec.pgsmonitor;

import android.os.Parcel;
import android.os.Parcelable;

final class PGSCommandCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        return new PGSCommand(parcel);
    }
  
    @Override
    public final Object[] newArray(int size)
    {
        return new PGSCommand[size];
    }
}

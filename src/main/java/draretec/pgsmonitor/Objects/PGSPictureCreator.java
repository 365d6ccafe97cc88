/*
 * Rebuilds a PGSPicture from a Parcel, using the activity's static instance as context, and
 * allocates PGSPicture arrays for Parcelable.
 */
package draretec.pgsmonitor.Objects;

import android.os.Parcel;
import android.os.Parcelable;

import draretec.pgsmonitor.PGSMonitorActivity;

final class PGSPictureCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        return(new PGSPicture(PGSMonitorActivity.instance,in));
        }

    @Override
    public final Object[] newArray(int size) {
        return(new PGSPicture[size]);
        }
    }

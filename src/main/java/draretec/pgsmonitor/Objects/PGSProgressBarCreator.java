/*
 * Rebuilds a PGSProgressBar from a Parcel, using the activity's static instance as context, and
 * allocates PGSProgressBar arrays for Parcelable.
 */
package draretec.pgsmonitor.Objects;

import android.os.Parcel;
import android.os.Parcelable;

import draretec.pgsmonitor.PGSMonitorActivity;

final class PGSProgressBarCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        return(new PGSProgressBar(PGSMonitorActivity.instance,in));
        }

    @Override
    public final Object[] newArray(int size) {
        return(new PGSProgressBar[size]);
        }
    }

/*
 * Rebuilds PGSToggleButton views from a Parcel, binding each one to the activity in
 * PGSMonitorActivity.instance, and allocates arrays of them.
 */
package draretec.pgsmonitor.Objects;

import android.os.Parcel;
import android.os.Parcelable;

import draretec.pgsmonitor.PGSMonitorActivity;

final class PGSToggleButtonCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel in) {
    return new PGSToggleButton(PGSMonitorActivity.instance, in);
  }

  @Override
  public final Object[] newArray(int size) {
    return new PGSToggleButton[size];
  }
}

/*
 * Serialises the child views of a layout into a Parcel and restores them, and picks the
 * LayoutParams class for a child by its container's type code. writeChildren writes a count, then
 * per child its type code, the child as a parcelable and, for container codes 0 to 8, its tag
 * string; readChildren reads them back in that order and appends each restored child to the target
 * layout. Codes 0 to 8 name container classes and 10 to 22 widget classes; 9 and 17 have no case.
 * Restored widgets with an onclick action tag get the activity's shared instance as click
 * listener.
 */
package draretec.pgsmonitor;

import android.os.Parcel;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import draretec.pgsmonitor.GroupObject.PGSFrameLayout;
import draretec.pgsmonitor.GroupObject.PGSHScrollView;
import draretec.pgsmonitor.GroupObject.PGSLinearLayout;
import draretec.pgsmonitor.GroupObject.PGSPageSlideView;
import draretec.pgsmonitor.GroupObject.PGSRadioGroup;
import draretec.pgsmonitor.GroupObject.PGSRelativeLayout;
import draretec.pgsmonitor.GroupObject.PGSScrollView;
import draretec.pgsmonitor.GroupObject.PGSTableLayout;
import draretec.pgsmonitor.GroupObject.PGSTableRow;
import draretec.pgsmonitor.Objects.PGSButton;
import draretec.pgsmonitor.Objects.PGSCheckBox;
import draretec.pgsmonitor.Objects.PGSEdit;
import draretec.pgsmonitor.Objects.PGSGridView;
import draretec.pgsmonitor.Objects.PGSMeter;
import draretec.pgsmonitor.Objects.PGSPicture;
import draretec.pgsmonitor.Objects.PGSProgressBar;
import draretec.pgsmonitor.Objects.PGSRadioButton;
import draretec.pgsmonitor.Objects.PGSSlideBar;
import draretec.pgsmonitor.Objects.PGSSpinner;
import draretec.pgsmonitor.Objects.PGSText;
import draretec.pgsmonitor.Objects.PGSToggleButton;

public final class PGSLayoutHelper {

    /**
     * Appends the restored children after any children layout already has. The stream must be
     * consumed exactly as writeChildren produced it; any difference between the two methods
     * misaligns every later read.
     */
    public static void readChildren(ViewGroup layout, Parcel source) {
        final int count = source.readInt();
        Log.v("PG@PGSLayout:", String.format("PGSLayout.readFromParcel count:%d", count));
        for (int i = 0; i < count; ++i) {
            // The type code picks the concrete class whose ClassLoader is passed to
            // readParcelable, so the matching CREATOR can be found.
            final int type = source.readInt();
            switch (type) {
                case 0:
                    layout.addView((PGSLinearLayout) source.readParcelable(PGSLinearLayout.class.getClassLoader()));
                    break;
                case 1:
                    layout.addView((PGSRelativeLayout) source.readParcelable(PGSRelativeLayout.class.getClassLoader()));
                    break;
                case 2:
                    layout.addView((PGSTableLayout) source.readParcelable(PGSTableLayout.class.getClassLoader()));
                    break;
                case 3:
                    layout.addView((PGSTableRow) source.readParcelable(PGSTableRow.class.getClassLoader()));
                    break;
                case 4:
                    layout.addView((PGSScrollView) source.readParcelable(PGSScrollView.class.getClassLoader()));
                    break;
                case 5:
                    layout.addView((PGSRadioGroup) source.readParcelable(PGSRadioGroup.class.getClassLoader()));
                    break;
                case 6:
                    layout.addView((PGSFrameLayout) source.readParcelable(PGSFrameLayout.class.getClassLoader()));
                    break;
                case 7:
                    layout.addView((PGSPageSlideView) source.readParcelable(PGSPageSlideView.class.getClassLoader()));
                    break;
                case 8:
                    layout.addView((PGSHScrollView) source.readParcelable(PGSHScrollView.class.getClassLoader()));
                    break;
                case 10:
                    layout.addView((PGSText) source.readParcelable(PGSText.class.getClassLoader()));
                    break;
                case 11:
                    layout.addView((PGSEdit) source.readParcelable(PGSEdit.class.getClassLoader()));
                    break;
                case 12:
                    layout.addView((PGSButton) source.readParcelable(PGSButton.class.getClassLoader()));
                    break;
                case 13:
                    layout.addView((PGSCheckBox) source.readParcelable(PGSCheckBox.class.getClassLoader()));
                    break;
                case 14:
                    layout.addView((PGSToggleButton) source.readParcelable(PGSToggleButton.class.getClassLoader()));
                    break;
                case 15:
                    layout.addView((PGSRadioButton) source.readParcelable(PGSToggleButton.class.getClassLoader()));
                    break;
                case 16:
                    layout.addView((PGSPicture) source.readParcelable(PGSPicture.class.getClassLoader()));
                    break;
                case 18:
                    layout.addView((PGSGridView) source.readParcelable(PGSGridView.class.getClassLoader()));
                    break;
                case 19:
                    layout.addView((PGSSpinner) source.readParcelable(PGSSpinner.class.getClassLoader()));
                    break;
                case 20:
                    layout.addView((PGSProgressBar) source.readParcelable(PGSProgressBar.class.getClassLoader()));
                    break;
                case 21:
                    layout.addView((PGSSlideBar) source.readParcelable(PGSSlideBar.class.getClassLoader()));
                    break;
                case 22:
                    layout.addView((PGSMeter) source.readParcelable(PGSMeter.class.getClassLoader()));
                    break;
                // Codes without a case, such as 9 and 17, read nothing more, matching
                // writeChildren, which writes only the code for them.
                default:
                    break;
            }
            // A layout's Name tag follows it (the objects keep their own).
            View added = layout.getChildAt(layout.getChildCount() - 1);
            // The tag string must be read right after the layout's parcelable to keep the stream
            // in step with writeChildren.
            if (type <= 8)
                added.setTag(source.readString());
            // 復元したオブジェクトもクリックを受ける
            else if (added != null && added.getTag(R.integer.TAGOBJ_ONCLICK) != null && !(added instanceof AdapterView))
                added.setOnClickListener(PGSMonitorActivity.instance);
            Log.v("PG@PGSLayout:", String.format("PGSLayout.readFromParcel obj type:%d", type));
        }
    }

    /**
     * Writes the child count, then for each child its type code from getTypeCode followed by the
     * child itself. Every child must implement ItemSource, or the cast throws ClassCastException.
     */
    public static void writeChildren(ViewGroup layout, Parcel dest) {
        // The count is written once before any child; readChildren loops exactly that many times.
        dest.writeInt(layout.getChildCount());
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // The child reports its own code, so a subclass returning another code is read back as
            // that other class.
            final int type = ((ItemSource) child).getTypeCode();
            dest.writeInt(type);
            switch (type) {
                case 0:
                    dest.writeParcelable((PGSLinearLayout) child, 0);
                    break;
                case 1:
                    dest.writeParcelable((PGSRelativeLayout) child, 1);
                    break;
                case 2:
                    dest.writeParcelable((PGSTableLayout) child, 2);
                    break;
                case 3:
                    dest.writeParcelable((PGSTableRow) child, 3);
                    break;
                case 4:
                    dest.writeParcelable((PGSScrollView) child, 4);
                    break;
                case 5:
                    dest.writeParcelable((PGSRadioGroup) child, 5);
                    break;
                case 6:
                    dest.writeParcelable((PGSFrameLayout) child, 6);
                    break;
                case 7:
                    dest.writeParcelable((PGSPageSlideView) child, 7);
                    break;
                case 8:
                    dest.writeParcelable((PGSHScrollView) child, 8);
                    break;
                case 10:
                    dest.writeParcelable((PGSText) child, 10);
                    break;
                case 11:
                    dest.writeParcelable((PGSEdit) child, 11);
                    break;
                case 12:
                    dest.writeParcelable((PGSButton) child, 12);
                    break;
                case 13:
                    dest.writeParcelable((PGSCheckBox) child, 13);
                    break;
                case 14:
                    dest.writeParcelable((PGSToggleButton) child, 14);
                    break;
                case 15:
                    dest.writeParcelable((PGSRadioButton) child, 15);
                    break;
                case 16:
                    dest.writeParcelable((PGSPicture) child, 16);
                    break;
                case 18:
                    dest.writeParcelable((PGSGridView) child, 18);
                    break;
                case 19:
                    dest.writeParcelable((PGSSpinner) child, 19);
                    break;
                case 20:
                    dest.writeParcelable((PGSProgressBar) child, 20);
                    break;
                case 21:
                    dest.writeParcelable((PGSSlideBar) child, 21);
                    break;
                case 22:
                    dest.writeParcelable((PGSMeter) child, 22);
                    break;
                // For an unhandled code only the code itself has been written, and readChildren
                // reads no child for it.
                default:
                    break;
            }
            // Container codes 0 to 8 also carry their tag cast to String: a non-String tag throws
            // ClassCastException, while a null tag goes through writeString and comes back from
            // readString as null.
            if (type <= 8)
                dest.writeString((String) child.getTag());
        }
    }

    /**
     * Returns LayoutParams for a child of a container with the given type code, so the params
     * class matches a parent of that code. Weight is kept only for codes 0, 2, 3 and 5, the
     * linear, table, table row and radio group params; for example code 0 with weight 1.0 gives
     * LinearLayout params weighted 1, while code 1 drops the weight.
     */
    public static ViewGroup.LayoutParams createLayoutParams(int type, PGSSize width, PGSSize height, float weight) {
        final int objWidth = width.getHorizontal();
        final int objHeight = height.getVertical();
        switch (type) {
            case 0:
                return new LinearLayout.LayoutParams(objWidth, objHeight, weight);
            case 1:
                return new RelativeLayout.LayoutParams(objWidth, objHeight);
            case 2:
                return new TableLayout.LayoutParams(objWidth, objHeight, weight);
            case 3:
                return new TableRow.LayoutParams(objWidth, objHeight, weight);
            case 4:
                return new FrameLayout.LayoutParams(objWidth, objHeight);
            case 5:
                return new RadioGroup.LayoutParams(objWidth, objHeight, weight);
            case 6:
                return new FrameLayout.LayoutParams(objWidth, objHeight);
            case 7:
                return new FrameLayout.LayoutParams(objWidth, objHeight);
            case 8:
                return new FrameLayout.LayoutParams(objWidth, objHeight);
            // Codes 23 and 24, which the parcel methods never write, give AbsListView params, the
            // class used for item views of lists and grids.
            case 23:
                return new AbsListView.LayoutParams(objWidth, objHeight);
            case 24:
                return new AbsListView.LayoutParams(objWidth, objHeight);
            // Codes 4, 6, 7, 8 and every unlisted code fall back to FrameLayout params, so their
            // weight is ignored.
            default:
                return new FrameLayout.LayoutParams(objWidth, objHeight);
        }
    }
}

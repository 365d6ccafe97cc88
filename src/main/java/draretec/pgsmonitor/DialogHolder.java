/*
 * Carries one saved screen through an Android Parcel: its name, its target width and height, and a
 * root view that must be one of eight PGS group layouts, marked in the stream by an int type code
 * from 0 to 7. Writing picks the code by the view's simple class name, and reading switches on
 * that code to choose the concrete class and its class loader. Reading also sets PGSCommand's
 * static base size from this holder before the view is read, so that shared state matches the last
 * holder unparcelled. DialogHolderCreator calls the Parcel constructor, and DialogList stores
 * holders as a typed list.
 */
package draretec.pgsmonitor;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import draretec.pgsmonitor.GroupObject.PGSFrameLayout;
import draretec.pgsmonitor.GroupObject.PGSLinearLayout;
import draretec.pgsmonitor.GroupObject.PGSPageSlideView;
import draretec.pgsmonitor.GroupObject.PGSRadioGroup;
import draretec.pgsmonitor.GroupObject.PGSRelativeLayout;
import draretec.pgsmonitor.GroupObject.PGSScrollView;
import draretec.pgsmonitor.GroupObject.PGSTableLayout;
import draretec.pgsmonitor.GroupObject.PGSTableRow;

/**
 * Parcelable wrapper for one dialog entry: name, target layout size and the root view. The field order
 * written in writeToParcel must match the order read in the Parcel constructor.
 */
public class DialogHolder implements Parcelable {

	DialogHolder(Parcel in) {
		super();
	    
        // The leading marker int is read only to log it and its value is not compared, but
        // consuming it moves the next read onto the name.
        Log.v(logTag, String.format("Read DialogHolder(in) magic[%d]", in.readInt()));
        this.name = in.readString();
        this.targetWidth = in.readInt();
        this.targetHeight = in.readInt();
        // The views below are sized against this screen's base size, as showSavedDialog does.
        useBaseSize();
        
		// The type code picks the class to read; for example, code 2 reads a PGSTableLayout. An
		// unknown code leaves view null, and the next read is the tag string.
		int layoutType = in.readInt();
        Log.v(logTag, String.format("Read DialogHolder(in) LayoutType[%d]", layoutType));
		switch(layoutType)
		{
		case 0:
			this.view = (PGSLinearLayout)in.readParcelable(PGSLinearLayout.class.getClassLoader());
			Log.v(logTag, "Read DialogHolder(in) PGSLinearLayout");
			break;
		case 1:
			this.view = (PGSRelativeLayout)in.readParcelable(PGSRelativeLayout.class.getClassLoader());
			Log.v(logTag, "Read DialogHolder(in) PGSRelativeLayout");
			break;
		case 2:
			this.view = (PGSTableLayout)in.readParcelable(PGSTableLayout.class.getClassLoader());
			Log.v(logTag, "Read DialogHolder(in) PGSTableLayout");
			break;
		case 3:
			this.view = (PGSTableRow)in.readParcelable(PGSTableRow.class.getClassLoader());
			Log.v(logTag, "Read DialogHolder(in) PGSTableRow");
			break;
		case 4:
			this.view = (PGSScrollView)in.readParcelable(PGSScrollView.class.getClassLoader());
			Log.v(logTag, "Read DialogHolder(in) PGSScrollView");
			break;
		case 5:
			this.view = (PGSRadioGroup)in.readParcelable(PGSRadioGroup.class.getClassLoader());
			Log.v(logTag, "Read DialogHolder(in) PGSRadioGroup");
			break;
		case 6:
			this.view = (PGSFrameLayout)in.readParcelable(PGSFrameLayout.class.getClassLoader());
			Log.v(logTag, "Read DialogHolder(in) PGSFrameLayout");
			break;
		case 7:
			this.view = (PGSPageSlideView)in.readParcelable(PGSPageSlideView.class.getClassLoader());
			Log.v(logTag, "Read DialogHolder(in) PGSPageSlideView");
			break;
		default:
	        Log.v(logTag, String.format("Read DialogHolder(in) Unknown[%d]", layoutType));
			break;
		}
		// 画面のルートとして検索できるように、表示時と同じIDとNameを付ける
		String tag = in.readString();
		// The tag string is read whether or not a view was read, because writeToParcel always
		// writes it last; the id and tag are applied only to a non-null view.
		if (this.view != null) {
			this.view.setId(2345678);
			this.view.setTag(tag);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Layout: marker int, name, targetWidth, targetHeight, type code, then the view parcelable.
		// The constructor reads them back in exactly this order.
		out.writeInt(1234);
        Log.v(logTag, String.format("writeToParcel magic[%d]", 1234));
		out.writeString(this.name);
		out.writeInt(this.targetWidth);
		out.writeInt(this.targetHeight);
		// Exact simple-name matching means a subclass of these layouts matches none of the
		// branches, and the type code is also passed as the flags argument of writeParcelable.
		if(this.view.getClass().getSimpleName().compareTo("PGSLinearLayout") == 0)
		{
	        Log.v(logTag, "writeToParcel PGSLinearLayout");
			out.writeInt(0);
			out.writeParcelable((PGSLinearLayout)this.view, 0);
		}
		else if(this.view.getClass().getSimpleName().compareTo("PGSRelativeLayout") == 0)
		{
	        Log.v(logTag, "writeToParcel PGSRelativeLayout");
			out.writeInt(1);
			out.writeParcelable((PGSRelativeLayout)this.view, 1);
		}
		else if(this.view.getClass().getSimpleName().compareTo("PGSTableLayout") == 0)
		{
	        Log.v(logTag, "writeToParcel PGSTableLayout");
			out.writeInt(2);
			out.writeParcelable((PGSTableLayout)this.view, 2);
		}
		else if(this.view.getClass().getSimpleName().compareTo("PGSTableRow") == 0)
		{
	        Log.v(logTag, "writeToParcel PGSTableRow");
			out.writeInt(3);
			out.writeParcelable((PGSTableRow)this.view, 3);
		}
		else if(this.view.getClass().getSimpleName().compareTo("PGSScrollView") == 0)
		{
	        Log.v(logTag, "writeToParcel PGSScrollView");
			out.writeInt(4);
			out.writeParcelable((PGSScrollView)this.view, 4);
		}
		else if(this.view.getClass().getSimpleName().compareTo("PGSRadioGroup") == 0)
		{
	        Log.v(logTag, "writeToParcel PGSRadioGroup");
			out.writeInt(5);
			out.writeParcelable((PGSRadioGroup)this.view, 5);
		}
		else if(this.view.getClass().getSimpleName().compareTo("PGSFrameLayout") == 0)
		{
	        Log.v(logTag, "writeToParcel PGSFrameLayout");
			out.writeInt(6);
			out.writeParcelable((PGSFrameLayout)this.view, 6);
		}
		else if(this.view.getClass().getSimpleName().compareTo("PGSPageSlideView") == 0)
		{
	        Log.v(logTag, "writeToParcel PGSPageSlideView");
			out.writeInt(7);
			out.writeParcelable((PGSPageSlideView)this.view, 7);
		}
		else
		{
	        Log.v(logTag, "writeToParcel Unknown");
		}
		// view must be non-null here, and its tag must be a String or null, or the cast fails.
		out.writeString((String) this.view.getTag());
	}

	/**
	 * readParcelable and DialogList's createTypedArrayList use this to rebuild holders.
	 */
	public static final Parcelable.Creator CREATOR = new DialogHolderCreator();
	
	private final String logTag = "PG@DialogHolder:";
	public String name;
	public int targetWidth = 0;
	public int targetHeight = 0;
	public View view = null;

	/**
	 * Leaves name and view null and both sizes 0 for the caller to fill in; writeToParcel needs
	 * view to be set.
	 */
	public DialogHolder() {
		super();
	}

	/** Makes this screen's TargetLayout size the base that sizes are laid out against; 0 stands for 100. */
	final void useBaseSize() {
		// The base is static and shared by every holder, so the last call wins; for example,
		// targetWidth 0 and targetHeight 480 give a base of 100 by 480.
		PGSCommand.baseWidth = targetWidth == 0 ? 100 : targetWidth;
		PGSCommand.baseHeight = targetHeight == 0 ? 100 : targetHeight;
	}
}

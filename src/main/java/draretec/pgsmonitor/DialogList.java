/*
 * Keeps an ordered stack of DialogHolder screens with the newest at the end, and parcels it as a
 * typed list whose elements are rebuilt through DialogHolder.CREATOR.
 */
package draretec.pgsmonitor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DialogList implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeTypedList(holders);
	}

	public static final Parcelable.Creator CREATOR = new DialogListCreator();
	
	private final String logTag = "PG@DialogList:";
	
	public ArrayList<DialogHolder> holders = null;
	
	public DialogList(Parcel in) {
		super();
		holders = in.createTypedArrayList(DialogHolder.CREATOR);
	}

	public DialogList() {
		super();
		holders = new ArrayList<DialogHolder>();
	}

	public final int size()
	{
		return holders.size();
	}
	
	public final void add(DialogHolder holder)
	{
		holders.add(holder);
	}

	public final DialogHolder last()
	{
		// The list must not be empty, or ArrayList throws IndexOutOfBoundsException; the same
		// holds for replaceLast and for removeByName(null).
		return holders.get(holders.size()-1);
	}
	
	/**
	 * A null name pops the last entry and reports whether any entries remain. Otherwise it removes
	 * the first case-insensitive match and returns true only when that match was last and entries
	 * remain; for [A,B,C], "c" gives true and "a" gives false.
	 */
	public final boolean removeByName(String name)
	{
		boolean last = false;
		
		int index = -1;
		if(name == null)
		{
			holders.remove(holders.size()-1);
			return holders.size() > 0 ? true : false;
		}
		
		for(int i=0;i<holders.size();i++)
		{
			if(holders.get(i).name.compareToIgnoreCase(name) == 0)
			{
				index = i;
				break;
			}
		}
		
		if(index != -1)
		{
			last = (index == holders.size()-1);
			holders.remove(index);
			if(holders.size() == 0)
				return false;
		}
		return last;
	}

	public final void replaceLast(DialogHolder holder)
	{
		holders.set(holders.size()-1, holder);
	}
}

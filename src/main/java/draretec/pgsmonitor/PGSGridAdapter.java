/*
 * Supplies grid cells as PGSText views from a flat list of strings, styling each one with the
 * PGSCellStyle at its position modulo the column count. Settings come from parseJson or from
 * readFromParcel, which must read fields in the order writeToParcel writes them. In design mode,
 * data rows are flattened, and clickable columns get the active drawable while the others get the
 * inactive one.
 */
package draretec.pgsmonitor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import draretec.pgsmonitor.Objects.PGSText;

public final class PGSGridAdapter extends BaseAdapter {
	private ArrayList cells;
	private Context context;
	private PGSSize textSize;
	/**
	 * Stays 0 until parseJson, readFromParcel or the empty-list branch of getCell sets it; it must
	 * be positive before getView runs, because it is used there as a modulus.
	 */
	private int columns= 0;
	private PGSSize columnHeight;
	public Drawable activeDrawable= null;
	public Drawable inactiveDrawable= null;
	private String name;
	private ArrayList items;
	private boolean useDesign;

	/**
	 * The context has to be a PGSMonitorActivity, whose command backs the default text size; the
	 * button drawables are loaded only when design is true.
	 */
	public PGSGridAdapter(final Context c,final boolean design) {
		context= c;
		cells= new ArrayList();
		items= new ArrayList();
		final Resources r= context.getResources();
		useDesign= design;
		textSize= new PGSSize(((PGSMonitorActivity) context).command);
		if (design) {
			activeDrawable= r.getDrawable(R.drawable.button_design);
			inactiveDrawable= r.getDrawable(R.drawable.button_design_gray);
		}
	}

	/**
	 * Copies references, so both adapters share the same cells and items lists; adding or clearing
	 * items through one shows in the other.
	 */
	public PGSGridAdapter(final PGSGridAdapter adapter) {
		context= adapter.context;
		cells= adapter.cells;
		textSize= adapter.textSize;
		columnHeight= adapter.columnHeight;
		columns= adapter.columns;
		name= adapter.name;
		items= adapter.items;
		useDesign= adapter.useDesign;
		activeDrawable= adapter.activeDrawable;
		inactiveDrawable= adapter.inactiveDrawable;
	}

	/**
	 * Returns the style for a column and falls back to the first style when the index is past the
	 * end, e.g. index 5 with two styles gives style 0; an empty list first gets one default style,
	 * and columns becomes 1.
	 */
	private PGSCellStyle getCell(final int index) {
		if (cells.size() == 0) {
			final PGSCellStyle cell= new PGSCellStyle(this);
			cells.add(cell);
			columns= 1;
		}
		if (cells.size() > index) {
			return (PGSCellStyle) cells.get(index);
		}
		return (PGSCellStyle) cells.get(0);
	}

	public final int getColumnCount() {
		return columns;
	}

	/**
	 * Appends to the current cells and items rather than replacing them; the context parameter
	 * only supplies the command for the sizes.
	 */
	public final void readFromParcel(final Context context,final Parcel headerParcel) {
		int len= headerParcel.readInt();
		for (int n= 0; n < len; n++) {
			final PGSCellStyle cell= new PGSCellStyle(this);
			cell.gravity= headerParcel.readInt();
			cell.textColor= headerParcel.readInt();
			cell.backgroundColor= headerParcel.readInt();
			cell.clickable= headerParcel.readInt() == 0 ? false : true;
			if (cell.padding == null) {
				cell.padding= new int[4];
			}
			cell.padding[0]= headerParcel.readInt();
			cell.padding[1]= headerParcel.readInt();
			cell.padding[2]= headerParcel.readInt();
			cell.padding[3]= headerParcel.readInt();
			cells.add(cell);
		}
		len= headerParcel.readInt();
		for (int n= 0; n < len; n++) {
			String value= headerParcel.readString();
			addItem(value);
		}
		useDesign= headerParcel.readInt() == 0 ? false : true;
		textSize= new PGSSize(((PGSMonitorActivity) context).command,headerParcel);
		// An int flag comes before the optional column height, with zero meaning none, matching
		// writeToParcel.
		columnHeight= headerParcel.readInt() == 0 ? null : new PGSSize(((PGSMonitorActivity) context).command,headerParcel);
		columns= headerParcel.readInt();
		name= headerParcel.readString();
	}

	/**
	 * Order is the cell count, then per cell gravity, text color, background, a clickable flag and
	 * four paddings; then the items, design flag, text size, height flag and height, column count
	 * and name.
	 */
	public final void writeToParcel(final Parcel headerParcel) {
		headerParcel.writeInt(cells.size());
		for (int n= 0; n < cells.size(); n++) {
			final PGSCellStyle cell= (PGSCellStyle) cells.get(n);
			headerParcel.writeInt(cell.gravity);
			headerParcel.writeInt(cell.textColor);
			headerParcel.writeInt(cell.backgroundColor);
			headerParcel.writeInt(cell.clickable ? 1 : 0);
			if (cell.padding != null) {
				headerParcel.writeInt(cell.padding[0]);
				headerParcel.writeInt(cell.padding[1]);
				headerParcel.writeInt(cell.padding[2]);
				headerParcel.writeInt(cell.padding[3]);
			}
		}
		headerParcel.writeInt(items.size());
		for (int n= 0; n < items.size(); n++) {
			String value= (String) items.get(n);
			headerParcel.writeString(value);
		}
		headerParcel.writeInt(useDesign ? 1 : 0);
		textSize.writeToParcel(headerParcel);
		headerParcel.writeInt(columnHeight != null ? 1 : 0);
		if (columnHeight != null) {
			columnHeight.writeToParcel(headerParcel);
		}
		headerParcel.writeInt(columns);
		// A null name is written as an empty string, so after a round trip the name is empty
		// rather than null.
		headerParcel.writeString(name == null ? "" : name);
	}

	public final void addItem(String item) {
		items.add(item);
	}

	/**
	 * Returns false after printing the trace on any JSONException, and settings applied before the
	 * failure are kept. One default style is appended per Columns value, default 1, before Header
	 * entries restyle them.
	 */
	public final boolean parseJson(final JSONObject json) {
		try {
			int columnCount;
			if (!json.isNull("Columns")) {
				columnCount= json.getInt("Columns");
			} else {
				columnCount= 1;
			}
			columns= columnCount;
			for (int n= 0; n < columnCount; n++) {
				final PGSCellStyle cell= new PGSCellStyle(this);
				cells.add(cell);
			}
			if (!json.isNull("TSize")) {
				final String sValue= json.getString("TSize");
				final PGSSize size= new PGSSize(((PGSMonitorActivity) context).command);
				size.parseSize(sValue);
				textSize= size;
			}
			if (!json.isNull("ColumnHeight")) {
				final String sValue= json.getString("ColumnHeight");
				final PGSSize size= new PGSSize(((PGSMonitorActivity) context).command);
				size.parseSize(sValue);
				columnHeight= size;
			}
			if (!json.isNull("Name")) {
				name= json.getString("Name");
			}
			// Header entry n styles column n; entries past the last style all land on style 0
			// through getCell.
			if (!json.isNull("Header")) {
				final JSONArray jsonArray= json.getJSONArray("Header");
				for (int n= 0; n < jsonArray.length(); n++) {
					final JSONObject jsonHeader= jsonArray.getJSONObject(n);
					if (!jsonHeader.isNull("Clickable")) {
						getCell(n).clickable= jsonHeader.getBoolean("Clickable");
					}
					if (!jsonHeader.isNull("TAlign")) {
						// Tokens split on '|' are ORed into one mask, e.g. "LEFT|MIDDLE" gives
						// Gravity.LEFT | Gravity.CENTER_VERTICAL; unknown tokens add nothing, and
						// because the assignment runs for every token, a value with no known token
						// sets gravity to 0.
						final String[] sArray= jsonHeader.getString("TAlign").split("\\|");
						int g= 0;
						for (int i= 0; i < sArray.length; i++) {
							if (sArray[i].compareTo("LEFT") == 0) {
								g|= Gravity.LEFT;
							} else if (sArray[i].compareTo("RIGHT") == 0) {
								g|= Gravity.RIGHT;
							} else if (sArray[i].compareTo("CENTER") == 0) {
								g|= Gravity.CENTER_HORIZONTAL;
							} else if (sArray[i].compareTo("TOP") == 0) {
								g|= Gravity.TOP;
							} else if (sArray[i].compareTo("MIDDLE") == 0) {
								g|= Gravity.CENTER_VERTICAL;
							} else if (sArray[i].compareTo("BOTTOM") == 0) {
								g|= Gravity.BOTTOM;
							}
							getCell(n).gravity= g;
						}
					}
					// Margin is either a JSON array or, when getJSONArray throws, a
					// comma-separated string, and it is used only with exactly four values in
					// left, top, right, bottom order. Otherwise each side keeps the PGSSize
					// default of -2, which getHorizontal and getVertical pass through as padding.
					if (!jsonHeader.isNull("Margin")) {
						final PGSSize[] size= new PGSSize[4];
						for (int i= 0; i < 4; i++) {
							size[i]= new PGSSize(((PGSMonitorActivity) context).command);
						}
						try {
							final JSONArray jsonArray2= jsonHeader.getJSONArray("Margin");
							if (jsonArray2 != null && jsonArray2.length() == 4) {
								for (int j= 0; j < 4; j++) {
									final String sValue= jsonArray2.getString(j);
									size[j].parseSize(sValue);
								}
							}
						} catch (final JSONException e1) {
							final String[] sArray= jsonHeader.getString("Margin").split(",");
							if (sArray.length == 4) {
								for (int j= 0; j < sArray.length; j++) {
									size[j].parseSize(sArray[j]);
								}
							}
						}
						final PGSCellStyle cell= getCell(n);
						final int left= size[0].getHorizontal();
						final int top= size[1].getVertical();
						final int right= size[2].getHorizontal();
						final int bottom= size[3].getVertical();
						cell.padding[0]= left;
						cell.padding[1]= top;
						cell.padding[2]= right;
						cell.padding[3]= bottom;
					}
					if (!jsonHeader.isNull("TColor")) {
						final String sValue= jsonHeader.getString("TColor");
						int color= ((PGSMonitorActivity)context).command.parseColor(sValue);
						// A parseColor result of 1234 is not applied, so the style keeps its
						// current color.
						if (color != 1234) {
							getCell(n).textColor= color;
						}
					}
					if (!jsonHeader.isNull("BGColor")) {
						final String sValue= jsonHeader.getString("BGColor");
						int color= ((PGSMonitorActivity)context).command.parseColor(sValue);
						if (color != 1234) {
							getCell(n).backgroundColor= color;
						}
					}
				}
			}
			// In design mode Data is an array of rows flattened in order, e.g.
			// [["a","b"],["c","d"]] gives items a, b, c, d; otherwise it is one flat array of
			// strings.
			if (!json.isNull("Data")) {
				if (useDesign) {
					final JSONArray jsonArray= json.getJSONArray("Data");
					for (int n= 0; n < jsonArray.length(); n++) {
						final JSONArray row= jsonArray.getJSONArray(n);
						for (int m= 0; m < row.length(); m++) {
							final String sValue= row.getString(m);
							addItem(sValue);
						}
					}
				} else {
					final JSONArray jsonArray= json.getJSONArray("Data");
					for (int n= 0; n < jsonArray.length(); n++) {
						final String sValue= jsonArray.getString(n);
						addItem(sValue);
					}
				}
			}
			// An empty design grid gets one empty string per column, so getView still has a row to
			// draw.
			if (useDesign && getCount() == 0) {
				for (int n= 0; n < columnCount; n++) {
					addItem("");
				}
			}
		} catch (final JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public final void clearItems() {
		items.clear();
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(final int position) {
		return items.get(position);
	}

	@Override
	public final long getItemId(final int position) {
		return position;
	}

	@Override
	public final View getView(final int position,View convertView,final ViewGroup parent) {
		if (position < getCount()) {
			final String item= (String) getItem(position);
			final PGSCellStyle cell= (PGSCellStyle) cells.get(position % columns);
			PGSText textView;
			if (convertView == null) {
				textView= new PGSText(context,name + "@Child");
				if (columnHeight != null) {
					textView.setHeight(columnHeight.getVertical());
				}
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toPixels());
				textView.setTextColor(0xFF000000);
				convertView= textView;
			} else {
				textView= (PGSText) convertView;
			}
			textView.setText(item);
			textView.setGravity(cell.gravity);
			if (useDesign) {
				if (cell.clickable) {
					if (activeDrawable != null) {
						textView.setBackgroundDrawable(activeDrawable);
					}
				} else {
					if (inactiveDrawable != null) {
						textView.setBackgroundDrawable(inactiveDrawable);
					}
				}
			}
			textView.setTextColor(cell.textColor);
			textView.setPadding(cell.padding[0],cell.padding[1],cell.padding[2],cell.padding[3]);
		}
		return convertView;
	}
}

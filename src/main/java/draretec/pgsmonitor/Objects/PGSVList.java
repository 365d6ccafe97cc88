/*
 * A vertical list view driven through string keys: setValue changes its layout, look, position and
 * rows, and getValue reports them back as text. Rows come from a PGSListView built in setData,
 * which must run before the Data key is set, since only setData creates the adapter. Item clicks
 * go to the activity, which also serves as the list's click listener. The Value and ClickView keys
 * read a ViewEntry kept in the view's tag.
 */
package draretec.pgsmonitor.Objects;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.json.JSONObject;

import draretec.pgsmonitor.ItemSource;
import draretec.pgsmonitor.PGSLayoutHelper;
import draretec.pgsmonitor.PGSListView;
import draretec.pgsmonitor.PGSMonitorActivity;
import draretec.pgsmonitor.PGSSize;
import draretec.pgsmonitor.PGSSource;
import draretec.pgsmonitor.R;
import draretec.pgsmonitor.ViewBuilder;
import draretec.pgsmonitor.ViewEntry;

/**
 * Vertical list whose items come from a PGSListView adapter built in setData; the vertical twin
 * of PGSHListView.
 */
public final class PGSVList extends ListView implements ItemSource {
    /**
     * The context that built the list; the key handlers cast it to PGSMonitorActivity to reach its
     * command helper.
     */
    private Context					context;
    /**
     * Size specs kept so the Width and Height keys can reparse them in place and copy their pixel
     * values into the layout params.
     */
    private PGSSize 				width,height;
    /**
     * Reported by the Weight key of getValue; it is only applied when the params are LinearLayout
     * params.
     */
    private float 					weight=0f;
    private PGSListView 			adapter;
    /**
     * Set only in the constructor and only read back through the Popup key.
     */
    private boolean					popup=false;

    public PGSVList(Context context,int layoutType,String tag,PGSSize width,PGSSize height,float weight)
        {
        super(context);

        // Layout types of 100 and above carry the popup flag and have 100 removed.
        if (layoutType>=100) { layoutType-=100; popup=true; }

        this.context=context;
        this.width=width;
        this.height=height;
        this.weight=weight;

        // Without a given tag the activity's command supplies the next generated name.
        this.setTag( (tag==null) ? ((PGSMonitorActivity)this.context).command.nextName() : tag );

        // A null result leaves the view without its own params; the Width, Height and Margin keys
        // then rely on params a parent assigns.
        ViewGroup.LayoutParams layout = PGSLayoutHelper.createLayoutParams(layoutType,width,height,weight);
        if (layout!=null) { this.setLayoutParams(layout); }
        return;
        }

    @Override
    public final int getTypeCode() {
        // Constant type code of this list kind; getValue names the same kind VLIST.
        return(23);
        }

    @Override
    public final int setValue(String key, String value)
        {
        // Returns 1 only for Width, Height, BGColor and a Weight applied to LinearLayout params;
        // every other key, any unknown key and any parse failure give 0.
        int		result=0;

        try {
            if (key.compareTo("Name")==0) { this.setTag(value); result=0; }
            else if (key.compareTo("Alias")==0) { this.setTag(R.integer.TAGOBJ_ALIAS,value); result=0; }
            else if (key.compareTo("Type")==0) { }
            else if (key.compareTo("Width")==0) { this.width.parseSize(value); this.getLayoutParams().width=width.getHorizontal(); result=1; }
            else if (key.compareTo("Height")==0) { this.height.parseSize(value); this.getLayoutParams().height=height.getVertical(); result=1; }
            else if (key.compareTo("Weight")==0) {
                // With other params the Weight value is ignored without even being parsed.
                if (this.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    this.weight=Float.parseFloat(value); ((LinearLayout.LayoutParams)this.getLayoutParams()).weight=weight; result=1;
                    }
                }
            else if (key.compareTo("Padding")==0) { ((PGSMonitorActivity)this.context).command.applyPadding(this,value); result=0; }
            else if (key.compareTo("Margin")==0) { ((PGSMonitorActivity)this.context).command.applyMargins(this,value); result=0; }
            else if (key.compareTo("BGColor")==0) { ((PGSMonitorActivity)this.context).command.applyBackgroundColor(this,value); result=1; }
            else if (key.compareTo("Hide")==0) { this.setVisibility((Boolean.parseBoolean(value)) ? View.INVISIBLE : View.VISIBLE); }
            else if (key.compareTo("Disable")==0) { this.setEnabled((Boolean.parseBoolean(value)) ? false : true); }
            else if (key.compareTo("Position")==0) { this.setSelection(Integer.parseInt(value)); this.requestLayout(); result=0; }
            else if (key.compareTo("Data")==0) {
                // A case-insensitive "Clear" empties the adapter; any other text is handed to the
                // adapter's setData as the new rows.
                if (value.compareToIgnoreCase("Clear")==0) { adapter.clear(); } else { adapter.setData(value); }
                result=0;
                }
            }
        catch(NumberFormatException nfe) { result=0; }
        // A bad number for Weight or Position is caught before anything is applied, so the key
        // changes nothing and gives 0.
        return(result);
        }

    @Override
    public final void addItem(String name,int index,Drawable drawable) {
        return;
        }

    @Override
    public final void removeItem(String name)
        {
        return;
        }

    @Override
    public final void clear()
        {
        return;
        }

    @Override
    public final void setSource(PGSSource source)
        {
        return;
        }

    @Override
    public final String getValue(String key)
        {
        // Keys not listed below return null.
        String			result=null;

        if (key.compareTo("Popup")==0) { result=(popup ? "true" : "false"); }
        else if (key.compareTo("KeyList")==0) {
            result="NotifyList,Name,Alias,Type,Value,Width,Height,Weight,Padding,Margin,Hide,Disable,BGColor,Clickable,OnClick,Position";
            }
        else if (key.compareTo("Name")==0) { result=(String)this.getTag(); }
        else if (key.compareTo("Alias")==0) { result=(String)this.getTag(R.integer.TAGOBJ_ALIAS); }
        else if (key.compareTo("Type")==0) { result="VLIST"; }
        else if (key.compareTo("Width")==0) { result=Integer.toString(this.getLayoutParams().width); }
        else if (key.compareTo("Height")==0) { result=Integer.toString(this.getLayoutParams().height); }
        else if (key.compareTo("Weight")==0) { result=Float.toString(this.weight); }
        else if (key.compareTo("Padding")==0) {
            // Padding and Margin are both reported as "left,top,right,bottom" in pixels.
            result=String.format("%d,%d,%d,%d",this.getPaddingLeft(),this.getPaddingTop(),this.getPaddingRight(),this.getPaddingBottom());
            }
        else if (key.compareTo("Margin")==0) {
            // The cast needs params that support margins; plain ViewGroup params would throw here.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)this.getLayoutParams();
            result=String.format("%d,%d,%d,%d",layoutParams.leftMargin,layoutParams.topMargin,layoutParams.rightMargin,layoutParams.bottomMargin);
            }
        else if (key.compareTo("Hide")==0) { result=Boolean.toString( (this.isShown()) ? false : true); }
        else if (key.compareTo("Disable")==0) { result=Boolean.toString( (this.isEnabled()) ? false : true); }
        else if (key.compareTo("BGColor")==0) { result=ViewBuilder.backgroundColorName(this); }
        else if (key.compareTo("Clickable")==0) { result=Boolean.toString(this.isClickable()); }
        else if (key.compareTo("OnClick")==0) { result=(String)this.getTag(R.integer.TAGOBJ_ONCLICK); }
        else if (key.compareTo("Value")==0) {
            // Both Value and ClickView read the ViewEntry kept under the holder tag: Value gives
            // its position, or "0" when no entry is set.
            ViewEntry	entry=(ViewEntry)this.getTag(R.integer.TAGOBJ_GRIDADAPTER_HOLDER);
            result=( (entry!=null) ? Integer.toString(entry.position) : "0");
            }
        else if (key.compareTo("ClickView")==0) {
            ViewEntry	entry=(ViewEntry)this.getTag(R.integer.TAGOBJ_GRIDADAPTER_HOLDER);
            // The entry's view must implement ItemSource; with no entry the answer is an empty
            // string.
            result=( (entry!=null) ? ((ItemSource)entry.view).getValue("Name") : "");
            }
        return(result);
        }

    public final void setData(JSONObject data)
        {
        // Each call builds a fresh PGSListView and installs it, so rows loaded through an earlier
        // adapter are no longer shown.
        adapter=new PGSListView(this.context,data,this);
        this.setAdapter(adapter.getAdapter());

        // The context must also implement AdapterView.OnItemClickListener, or this cast throws.
        this.setOnItemClickListener(((AdapterView.OnItemClickListener)(this.context)));
        this.setClickable(true);
        this.setFadingEdgeLength(0);
        return;
        }

    public final void refresh()
        {
        // Rebuilds and redraws the visible rows from the current adapter without changing its
        // data.
        this.invalidateViews();
        return;
        }

    // A touch anywhere on a row belongs to the list, as in PGSHListView: a tap is an item click,
    // even over a clickable view of the row, and a drag scrolls.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
        {
        return(true);
        }
}

/*
 * Provides a horizontally scrolling list whose properties are set by string key/value pairs, as in
 * PGSButton2, and whose rows come from a PGSListView adapter. setData builds that adapter from a
 * JSON object and hands its list adapter to the base view, so setData must run before a Data key
 * is set. Item clicks go to the activity, which must implement AdapterView.OnItemClickListener.
 * The item, clear and source methods of ItemSource return without effect.
 */
package draretec.pgsmonitor.Objects;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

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
import draretec.pgsmonitor.lib.HorizontalListView;

public final class PGSHListView extends HorizontalListView implements ItemSource {
    private final String 			logTag="PG@PGSHListView:";
    private Context					context;
    private int 					layoutType;
    private PGSSize 				width,height;
    private float 					weight=0f;
    /**
     * Null until setData runs, and replaced on each later call.
     */
    private PGSListView 			adapter;
    private boolean					popup=false;

    public PGSHListView(Context context,int layoutType,String tag,PGSSize width,PGSSize height,float weight)
        {
        super(context);

        // Layout types of 100 and above carry the popup flag and have 100 removed: 103 becomes 3 with
        // popup set.
        if (layoutType>=100) { layoutType-=100; popup=true; }

        this.context=context;
        this.layoutType=layoutType;
        this.width=width;
        this.height=height;
        this.weight=weight;

        // A null tag gets a generated name from the activity's command, so the list always has a
        // Name.
        this.setTag( (tag==null) ? ((PGSMonitorActivity)this.context).command.nextName() : tag );

        ViewGroup.LayoutParams layout = PGSLayoutHelper.createLayoutParams(layoutType,width,height,weight);
        if (layout!=null) { this.setLayoutParams(layout); }
        return;
        }

    @Override
    public final int getTypeCode() {
        return(24);
        }

    @Override
    public final int setValue(String key, String value)
        {
        // Returns 1 for Width, Height, BGColor and an applied Weight. Everything else returns 0,
        // including a number that fails to parse.
        int		result=0;

        try {
            if (key.compareTo("Name")==0) { this.setTag(value); result=0; }
            else if (key.compareTo("Alias")==0) { this.setTag(R.integer.TAGOBJ_ALIAS,value); result=0; }			
            else if (key.compareTo("Type")==0) { }
            else if (key.compareTo("Width")==0) { this.width.parseSize(value); this.getLayoutParams().width=width.getHorizontal(); result=1; }
            else if (key.compareTo("Height")==0) { this.height.parseSize(value); this.getLayoutParams().height=height.getVertical(); result=1; }
            else if (key.compareTo("Weight")==0) { 
                // Weight applies only inside a LinearLayout, and elsewhere the key has no effect.
                if (this.getLayoutParams() instanceof LinearLayout.LayoutParams) { 
                    this.weight=Float.parseFloat(value); ((LinearLayout.LayoutParams)this.getLayoutParams()).weight=weight; result=1; 
                    }
                }
            else if (key.compareTo("Padding")==0) { ((PGSMonitorActivity)this.context).command.applyPadding(this,value); result=0; }
            else if (key.compareTo("Margin")==0) { ((PGSMonitorActivity)this.context).command.applyMargins(this,value); result=0; }
            else if (key.compareTo("BGColor")==0) { ((PGSMonitorActivity)this.context).command.applyBackgroundColor(this,value); result=1; }
            else if (key.compareTo("Hide")==0) { this.setVisibility((Boolean.parseBoolean(value)) ? View.INVISIBLE : View.VISIBLE); }
            else if (key.compareTo("Disable")==0) { this.setEnabled((Boolean.parseBoolean(value)) ? false : true); }
            else if (key.compareTo("Position")==0) { this.setPosition(Integer.parseInt(value)); this.requestLayout(); result=0; }
            else if (key.compareTo("Data")==0) { 
                // The value Clear, in any letter case, empties the adapter. Any other value is
                // handed to the adapter's setData.
                if (value.compareToIgnoreCase("Clear")==0) { adapter.clear(); } else { adapter.setData(value); }
                result=0;
                }
            }
        catch(NumberFormatException nfe) { result=0; }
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
        // Unknown keys give null. Hide reads true whenever isShown is false, which includes a
        // hidden ancestor or a detached view.
        String			result=null;

        if (key.compareTo("Popup")==0) { result=(popup ? "true" : "false"); }
        else if (key.compareTo("KeyList")==0) {
            // The key list reads
            // NotifyList,Name,Alias,Type,Value,Width,Height,Weight,Padding,Margin,Hide,Disable,BGColor,Clickable,OnClick,Position.
            result=new StringBuilder(String.valueOf("NotifyList,Name,Alias,Type,Value,Width,Height,Weight,Padding,Margin,Hide,Disable,BGColor"))
                .append(",Clickable,OnClick").toString();
            result=new StringBuilder(String.valueOf(result)).append(",Position").toString();
            }
        else if (key.compareTo("Name")==0) { result=(String)this.getTag(); }
        else if (key.compareTo("Alias")==0) { result=(String)this.getTag(R.integer.TAGOBJ_ALIAS); }			
        else if (key.compareTo("Type")==0) { result="HLIST"; }
        else if (key.compareTo("Width")==0) { result=Integer.toString(this.getLayoutParams().width); }
        else if (key.compareTo("Height")==0) { result=Integer.toString(this.getLayoutParams().height); }
        else if (key.compareTo("Weight")==0) { result=Float.toString(this.weight); }
        else if (key.compareTo("Padding")==0) { 
            result=String.format("%d,%d,%d,%d",new Object[]{
                new Integer(this.getPaddingLeft()),new Integer(this.getPaddingTop()),
                new Integer(this.getPaddingRight()),new Integer(this.getPaddingBottom())
                }); 
            }
        else if (key.compareTo("Margin")==0) { 
            // Needs MarginLayoutParams, and the margins are reported as left,top,right,bottom.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)this.getLayoutParams();
            result=String.format("%d,%d,%d,%d",new Object[]{
                new Integer(layoutParams.leftMargin),new Integer(layoutParams.topMargin),
                new Integer(layoutParams.rightMargin),new Integer(layoutParams.bottomMargin)
                }); 
            }
        else if (key.compareTo("Hide")==0) { result=Boolean.toString( (this.isShown()) ? false : true); }
        else if (key.compareTo("Disable")==0) {
            result=Boolean.toString( (this.isEnabled()) ? false : true);
            }
        else if (key.compareTo("BGColor")==0) { result=ViewBuilder.backgroundColorName(this); }
        else if (key.compareTo("Clickable")==0) { result=Boolean.toString(this.isClickable()); }
        else if (key.compareTo("OnClick")==0) { result=(String)this.getTag(R.integer.TAGOBJ_ONCLICK); }

        else if (key.compareTo("Value")==0) { 
            // Value is the position held by the ViewEntry stored under the adapter-holder tag, or
            // "0" when no entry is stored.
            ViewEntry	entry=(ViewEntry)this.getTag(R.integer.TAGOBJ_GRIDADAPTER_HOLDER);
            result=( (entry!=null) ? Integer.toString(entry.position) : "0");
            }
        else if (key.compareTo("ClickView")==0) {
            ViewEntry	entry=(ViewEntry)this.getTag(R.integer.TAGOBJ_GRIDADAPTER_HOLDER);
            // ClickView is the Name of that entry's view, which must be an ItemSource, or an empty
            // string when no entry is stored.
            result=( (entry!=null) ? ((ItemSource)entry.view).getValue("Name") : "");
            }
        return(result);
        }

    /**
     * Each call builds a new adapter from the data and notifies it, so rows from an earlier call
     * are dropped. A zero fading-edge length draws the list ends without fading.
     */
    public final void setData(JSONObject data)
        {
        adapter=new PGSListView(this.context,data,this);
        super.setListAdapter(adapter.getAdapter());
        adapter.getAdapter().notifyDataSetChanged();

        this.setOnItemClickListener(((AdapterView.OnItemClickListener)(this.context)));
        this.setClickable(true);
        this.setFadingEdgeLength(0);
        return;
    }
}

/*
 * Provides an image button whose layout, looks and behaviour are set by string key/value pairs
 * through setValue and read back through getValue. Its images come from a PGSSource that holds
 * off, on and top files. Setting a file key only updates that source and sets fileChanged, and the
 * next requestLayout reloads the drawables through setSource. The off and on images become states
 * of a StateListDrawable background, and the top image is set as the button's image. The context
 * must be a PGSMonitorActivity, whose command object parses values and loads drawables.
 */
package draretec.pgsmonitor.Objects;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import draretec.pgsmonitor.ItemSource;
import draretec.pgsmonitor.PGSLayoutHelper;
import draretec.pgsmonitor.PGSMonitorActivity;
import draretec.pgsmonitor.PGSSize;
import draretec.pgsmonitor.PGSSource;
import draretec.pgsmonitor.R;
import draretec.pgsmonitor.ViewBuilder;

public final class PGSButton2 extends ImageButton implements ItemSource {
    private Context 				context;
    private boolean					popup=false;
    private int						layoutType;
    /**
     * width and height hold the size specs that setValue reparses and clear reapplies.
     */
    private PGSSize 				width,height,iconSpec;
    private float 					weight=0f;
    /**
     * Set by the file keys of setValue and consumed by requestLayout, which then reloads the
     * images once.
     */
    private boolean					fileChanged=false;
    private PGSSource				fileSource;

    public PGSButton2(Context context,int layoutType,String tag,PGSSize width,PGSSize height,float weight) {
        super(context);

        // Same popup encoding as PGSHListView: 100 is subtracted from layout types of 100 and up.
        if (layoutType>=100) { layoutType-=100; popup=true; }

        this.context=context;
        this.layoutType=layoutType;
        this.width=width;
        this.height=height;
        this.weight=weight;
        this.iconSpec=new PGSSize(((PGSMonitorActivity)context).command);
        this.fileSource=new PGSSource(((PGSMonitorActivity)context).command);

        this.setTag(tag);

        // Layout params are only set when the helper returns some for this layout type, and the
        // Width, Height and Margin keys rely on them being present.
        ViewGroup.LayoutParams		layout = PGSLayoutHelper.createLayoutParams(layoutType,width,height,weight);
        if (layout!=null) { this.setLayoutParams(layout); }
        return;
        }

    @Override
    public final int getTypeCode() {
        return(25);
        }

    @Override
    public final int setValue(String key, String value) {
        // Returns 1 for Width, Height, BGColor and an applied Weight, and 2 for the file keys.
        // Every other key returns 0, as does a number that fails to parse.
        int		result=0;

        // Hide uses INVISIBLE, so a hidden button still takes its space. Hide and Disable invert
        // the parsed flag, and Boolean.parseBoolean treats anything other than a case-insensitive
        // "true" as false.
        try {
            if (key.compareTo("Name")==0) { this.setTag(value); result=0; }
            else if (key.compareTo("Alias")==0) { this.setTag(R.integer.TAGOBJ_ALIAS,value); result=0; }			
            else if (key.compareTo("Type")==0) { }
            else if (key.compareTo("Width")==0) { this.width.parseSize(value); this.getLayoutParams().width=width.getHorizontal(); result=1; }
            else if (key.compareTo("Height")==0) { this.height.parseSize(value); this.getLayoutParams().height=height.getVertical(); result=1; }
            else if (key.compareTo("Weight")==0) { 
                // Weight applies only inside a LinearLayout, and elsewhere the key is ignored and
                // returns 0. A non-numeric value throws before the weight field changes.
                if (this.getLayoutParams() instanceof LinearLayout.LayoutParams) { 
                    this.weight=Float.parseFloat(value); ((LinearLayout.LayoutParams)this.getLayoutParams()).weight=weight; result=1; 
                    }
                }
            else if (key.compareTo("Padding")==0) { ((PGSMonitorActivity)this.context).command.applyPadding(this,value); result=0; }
            else if (key.compareTo("Margin")==0) { ((PGSMonitorActivity)this.context).command.applyMargins(this,value); result=0; }
            else if (key.compareTo("BGColor")==0) { ((PGSMonitorActivity)this.context).command.applyBackgroundColor(this,value); result=1; }
            else if (key.compareTo("Hide")==0) { this.setVisibility( (Boolean.parseBoolean(value)) ? View.INVISIBLE : View.VISIBLE); }
            else if (key.compareTo("Disable")==0) { this.setEnabled( (Boolean.parseBoolean(value)) ? false : true ); }
            else if (key.compareTo("Clickable")==0) { this.setClickable( (Boolean.parseBoolean(value)) ? true : false ); }
            else if (key.compareTo("FileOff")==0) { this.fileSource.setFile(0,value); this.fileChanged=true; result=2; }
            else if (key.compareTo("FileOn")==0) { this.fileSource.setFile(1,value); this.fileChanged=true; result=2; }
            else if (key.compareTo("FileTop")==0) { this.fileSource.setFile(2,value); this.fileChanged=true; result=2; }
            else if (key.compareTo("FilePath")==0) { this.fileSource.setUri(value); this.fileChanged=true; result=2; }
            else if (key.compareTo("FileSource")==0) { this.fileSource.parseType(value); this.fileChanged=true; result=2; }
            else if (key.compareTo("OnClick")==0) { this.setTag(R.integer.TAGOBJ_ONCLICK,value); }
            else if (key.compareTo("NotifyList")==0) { this.setTag(R.integer.TAGOBJ_NOTIFYLIST,value); }
            else if (key.compareTo("TAlign")==0) { ((PGSMonitorActivity)this.context).command.applyGravity(this,value); }		
            else if (key.compareTo("TColor")==0) { ((PGSMonitorActivity)this.context).command.applyTextColor(this,value); }
            }
        catch(NumberFormatException nfe) { result=0; }
        return(result);
        }

    @Override
    public final void addItem(String key,int type,Drawable content) {
        // Type 2 sets the top image, and null content clears it. Types 0/1 add to the
        // StateListDrawable background, started here when there is none yet, as setSource does.
        // Null content removes the background.
        Drawable	bgDraw=getBackground();

        //type: 0 = off image, 1 = on image, 2 = top image
        if (type==2) { 
            this.setImageDrawable(content);
            this.invalidate();
            this.requestLayout();
            this.getParent().requestLayout();
            this.getParent().childDrawableStateChanged(null);
            }
        else if (content!=null) {
            // Reusing an existing StateListDrawable lets an off image and a later on image
            // accumulate. With non-null content, a type other than 0, 1 or 2 installs the drawable
            // without adding a state.
            StateListDrawable contained = (bgDraw instanceof StateListDrawable) ? (StateListDrawable)bgDraw : new StateListDrawable();
            if (type==1) {
                contained.addState(ViewBuilder.pressedState,content);
                }
            if (type==0) {
                contained.addState(ViewBuilder.unpressedInactiveState,content);
                }
            this.setBackgroundDrawable(contained);
            this.invalidate();
            this.requestLayout();
            this.getParent().requestLayout();
            this.getParent().childDrawableStateChanged(null);
            } 
        else { this.setBackgroundDrawable(null); }
        return;
        }

    @Override
    public final void removeItem(String key) {
        return;
        }

    /**
     * Restores the layout size from the stored specs. These are the same objects that the Width
     * and Height keys reparse, so the last values set are reapplied, not the constructor's.
     */
    @Override
    public final void clear() {
        this.getLayoutParams().width=width.getHorizontal();
        this.getLayoutParams().height=height.getVertical();
        this.requestLayout();
        return;
        }

    /**
     * Unknown keys give null. Hide reports the inverse of isShown, so it also reads true while an
     * ancestor is hidden or the button is not attached to a window.
     */
    @Override
    public final String getValue(String key) {
        String			result=null;

        if (key.compareTo("Popup")==0) { result=(this.popup ? "true" : "false"); }
        else if (key.compareTo("Name")==0) { result=(String)this.getTag(); }
        else if (key.compareTo("Alias")==0) { result=(String)this.getTag(R.integer.TAGOBJ_ALIAS); }			
        else if (key.compareTo("Type")==0) { result="IMAGEBTN"; }
        else if (key.compareTo("Width")==0) { result=Integer.toString(this.getLayoutParams().width); }
        else if (key.compareTo("Height")==0) { result=Integer.toString(this.getLayoutParams().height); }
        else if (key.compareTo("Weight")==0) { result=Float.toString(this.weight); }
        else if (key.compareTo("Padding")==0) { 
            // Padding is reported as left,top,right,bottom.
            result=String.format("%d,%d,%d,%d",new Object[]{
                new Integer(this.getPaddingLeft()),new Integer(this.getPaddingTop()),
                new Integer(this.getPaddingRight()),new Integer(this.getPaddingBottom())
                }); 
            }
        else if (key.compareTo("Margin")==0) { 
            // Needs the layout params to be MarginLayoutParams. The margins are reported in the
            // same left,top,right,bottom order.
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
        else if (key.compareTo("FileOff")==0) { result=this.fileSource.getFile(0); }
        else if (key.compareTo("FileOn")==0) { result=this.fileSource.getFile(1); }
        else if (key.compareTo("FileTop")==0) { result=this.fileSource.getFile(2); }
        else if (key.compareTo("FilePath")==0) { result=this.fileSource.getUri(); }
        else if (key.compareTo("FileSource")==0) { result=((new String[]{"BUILTIN","STATION","STORAGE","URI"})[this.fileSource.getType()]); }
        else if (key.compareTo("NotifyList")==0) { result=(String)this.getTag(R.integer.TAGOBJ_NOTIFYLIST); }
        else if (key.compareTo("OnClick")==0) { result=(String)this.getTag(R.integer.TAGOBJ_ONCLICK); }
        // The FileSource branch above names source types 0 to 3 as BUILTIN, STATION, STORAGE and
        // URI.
        return(result);
        }

    /**
     * loadDrawables fills drawSet with the off, on and top images and fills sizeSet with a minimum
     * width and height. The background is replaced only when both the off and on images loaded, so
     * a partial load keeps the previous background. The top image is always set, and it is cleared
     * when none loaded.
     */
    @Override
    public final void setSource(PGSSource source) {
        int[]			sizeSet=new int[2];
        Drawable[]		drawSet=new Drawable[3];
        StateListDrawable	contained;

        this.fileSource=source;
        ((PGSMonitorActivity)(this.context)).command.loadDrawables(context,(String)this.getTag(),this,fileSource,drawSet,sizeSet);
        if ((drawSet[0]!=null)&&(drawSet[1]!=null)) {
            contained = new StateListDrawable();
            contained.addState(ViewBuilder.unpressedInactiveState,drawSet[0]);
            contained.addState(ViewBuilder.pressedState,drawSet[1]);				
            this.setBackgroundDrawable(contained);
            }
        this.setImageDrawable(drawSet[2]);
        this.setMinimumWidth(sizeSet[0]);
        this.setMinimumHeight(sizeSet[1]);
        return;
        }

    @Override
    public final void requestLayout()
        {
        // The flag is cleared before reloading because setSource's drawable updates may call
        // requestLayout again. Clearing it afterwards would recurse.
        if (this.fileChanged) { this.fileChanged=false; this.setSource(this.fileSource); }
        // Reloading first means the minimum sizes set by setSource are already in place when the
        // requested layout pass measures the button.
        super.requestLayout();
        return;
        }
    }

/*
 * Builds Android view trees from JSON screen commands. buildGroup creates one layout group from a
 * GROUP object, applies its attributes and passes its Objects array to buildObjects. buildObjects
 * creates or updates each child widget by Type and adds it to the parent. A nested GROUP entry
 * goes back into buildGroup with the current group as parent, so the two methods recurse down the
 * JSON tree. The popup flag fixed at construction shifts every parent type code by 100, and a
 * top-level non-popup group becomes the activity's view.
 */
package draretec.pgsmonitor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
import draretec.pgsmonitor.Objects.PGSButton2;
import draretec.pgsmonitor.Objects.PGSCheckBox;
import draretec.pgsmonitor.Objects.PGSEdit;
import draretec.pgsmonitor.Objects.PGSGraph;
import draretec.pgsmonitor.Objects.PGSGridView;
import draretec.pgsmonitor.Objects.PGSHListView;
import draretec.pgsmonitor.Objects.PGSMeter;
import draretec.pgsmonitor.Objects.PGSPicture;
import draretec.pgsmonitor.Objects.PGSProgressBar;
import draretec.pgsmonitor.Objects.PGSRadioButton;
import draretec.pgsmonitor.Objects.PGSSlideBar;
import draretec.pgsmonitor.Objects.PGSSlideBarListener;
import draretec.pgsmonitor.Objects.PGSSpinner;
import draretec.pgsmonitor.Objects.PGSText;
import draretec.pgsmonitor.Objects.PGSToggleButton;
import draretec.pgsmonitor.Objects.PGSVList;

/**
 * 画面構築クラス
 *
 */
public final class ViewBuilder {
	/**
	 * Set only when viewKind equals "Popup" in any letter case; it adds 100 to the parent type given to every
	 * view this builder creates.
	 */
	private boolean popup = false;
	/**
	 * Read again in buildGroup to decide whether a top-level group becomes the activity's
	 * whole-screen view.
	 */
	private String viewKind;

	/**
	 * viewKind must not be null, because compareToIgnoreCase is called on it; "Popup", "POPUP" and
	 * "popup" all set the flag.
	 */
	public ViewBuilder(String viewKind){
		this.viewKind = viewKind;
		if(this.viewKind.compareToIgnoreCase("Popup")==0)
			popup = true;
	}

	/**
	 * State sets for state-list drawables; a negated attribute means the state must be absent.
	 */
	public static final int[] enabledState = {android.R.attr.state_enabled};
	public static final int[] disabledState = {-android.R.attr.state_enabled};
	public static final int[] activeState = {android.R.attr.state_active};
	public static final int[] pressedState = {android.R.attr.state_pressed};
	/**
	 * Matches only when the view is neither pressed nor active.
	 */
	public static final int[] unpressedInactiveState = {-android.R.attr.state_pressed,-android.R.attr.state_active};
	public static final int[] checkedState = {android.R.attr.state_checked};
	public static final int[] uncheckedState = {-android.R.attr.state_checked};

	/**
	 * 色文字列取得
	 * @param color 色コード
	 * @return 色文字列
	 */
	public static String colorToName(int color){
        // Matches exact ARGB values only, so an off-shade falls to the hex form. %X prints a
        // negative int as unsigned, so 0xFF112233 gives "#FF112233", while 0x00112233 gives
        // "#112233", padded to at least six digits. A value of 0 names TRANSPARENT.
        return switch (color) {
            case Color.RED -> "RED";
            case Color.BLACK -> "BLACK";
            case Color.DKGRAY -> "DKGRAY";
            case Color.GRAY -> "GRAY";
            case Color.GREEN -> "GREEN";
            case Color.LTGRAY -> "LTGRAY";
            case Color.TRANSPARENT -> "TRANSPARENT";
            case Color.WHITE -> "WHITE";
            case Color.YELLOW -> "YELLOW";
            case Color.BLUE -> "BLUE";
            case Color.CYAN -> "CYAN";
            case Color.MAGENTA -> "MAGENTA";
            default -> String.format("#%06X",color);
        };
	}

	/** BGColor's value: the name of the view's plain colour background, TRANSPARENT for any other background. */
	public static String backgroundColorName(View view){
		// A null background or any drawable other than a ColorDrawable fails the instanceof test
		// and is reported as TRANSPARENT.
		return colorToName(view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor() : Color.TRANSPARENT);
	}

	/**
	 * Builds one group and its Objects from a GROUP command. Returns null if any JSON read fails
	 * or the Layout is not one of the names below.
	 */
	public final ViewGroup buildGroup(JSONObject command,Context context,ViewGroup parent){
		// Stays null and is returned as null when Layout names no known group.
		ViewGroup group = null;
		try{
			// Layout defaults to LINEAR; the names below are compared case-sensitively.
			String layout = command.isNull("Layout") ? "LINEAR" : command.getString("Layout");
			// The context must be a PGSMonitorActivity with a non-null command; the cast or
			// requireNonNull would throw outside the JSONException catch.
			PGSSize width = new PGSSize(Objects.requireNonNull(((PGSMonitorActivity) context).command));
			PGSSize height = new PGSSize(Objects.requireNonNull(((PGSMonitorActivity) context).command));
			// When Width or Height is absent, the PGSSize keeps whatever it holds after
			// construction.
			if(!command.isNull("Width"))
				width.parseSize(command.getString("Width"));
			if(!command.isNull("Height"))
				height.parseSize(command.getString("Height"));
			// Weight defaults to 0.
			int weight = command.isNull("Weight") ? 0 : command.getInt("Weight");
			// parentType is the parent's getTypeCode, or -1 at top level. A popup adds 100, so a
			// parent holding 3 gives 103 and a top-level popup gives 99.
			int parentType = parent!=null ? ((ItemSource) parent).getTypeCode() : -1;
			if(popup)
				parentType += 100;

			// Each branch passes the same shifted parentType, size and weight; only the class
			// differs.
			if(layout.compareTo("LINEAR")==0){//****LinearLayout
				group = new PGSLinearLayout(context,parentType,width,height,weight);
			}else if(layout.compareTo("RELATIVE")==0){//****RelativeLayout
				group = new PGSRelativeLayout(context,parentType,width,height,weight);
			}else if(layout.compareTo("TABLE")==0){//****TableLayout
				group = new PGSTableLayout(context,parentType,width,height,weight);
			}else if(layout.compareTo("TROW")==0){//****TableRow
				group = new PGSTableRow(context,parentType,width,height,weight);
			}else if(layout.compareTo("SCROLL")==0){//****ScrollView
				group = new PGSScrollView(context,parentType,width,height,weight);
			}else if(layout.compareTo("RADIO")==0){//****RadioGroup
				group = new PGSRadioGroup(context,parentType,width,height,weight);
			}else if(layout.compareTo("FRAME")==0){//****FrameLayout
				group = new PGSFrameLayout(context,parentType,width,height,weight);
			}else if(layout.compareTo("PAGE")==0){//****PageSlideLayout
				group = new PGSPageSlideView(context,parentType,width,height,weight);
			}else if(layout.compareTo("HSCROLL")==0){//****HorizontalScrollView
				group = new PGSHScrollView(context,parentType,width,height,weight);
			}
			if(group==null)
				return null;

			// Same case-insensitive test as the popup flag. The assignment happens before
			// attributes and children are applied, so the activity keeps this group even if a
			// later JSON error makes the method return null.
			if((parent==null)&&(viewKind.compareToIgnoreCase("Popup")!=0))//Child指定が無いかつPopupでなければ画面全体のレイアウトとして保持
				((PGSMonitorActivity)context).view = group;

			// Only these names reach the group's setValue, each as a string; getString turns
			// numeric JSON values into text.
			String[] attrNames = {"Alias","Padding","Margin","BGColor","Align","Vertical","EnableGesture","StartPage"};
			for(String itemName : attrNames){
				if(!command.isNull(itemName))
					((ItemSource) group).setValue(itemName,command.getString(itemName));
			}
			// The Name tag lets later commands find this group with findViewWithTag.
			if(!command.isNull("Name"))
				group.setTag(command.getString("Name"));

			// The outer parent is passed on too, so the objects of a row can reach the
			// enclosing table to set column flags.
			if(!command.isNull("Objects"))//内部存在オブジェクト配置の生成
				buildObjects(command.getJSONArray("Objects"),group,context,parent);

			// Compares the simple class name, so only an exact PGSPageSlideView qualifies. It runs
			// after buildObjects so the pages exist when the start page is shown.
			if(group.getClass().getSimpleName().compareTo("PGSPageSlideView")==0)//開始ページを表示
				((PGSPageSlideView)group).showStartPage();

		}catch(JSONException e){
			// Any JSON failure discards the group and returns null, even if children were already
			// added to it.
			e.printStackTrace();
			group = null;
		}
		return group;
	}

	// --- Helper: Safely get JSONArray from a JSONObject that may be JSONObject or array ---
	private static JSONArray optJSONArrayFromEither(JSONObject obj, String key) {
	    // A missing key or JSON null gives null.
	    if (obj.isNull(key)) return null;
	    try {
	        // An array is returned as it stands.
	        return obj.getJSONArray(key);
	    } catch (JSONException e1) {
	        // If key holds a single object, wrap it into an array
	        try {
	            // A single object is wrapped, so {"A":1} becomes [{"A":1}]; a value of any other
	            // type, such as a string, falls through to null.
	            JSONObject one = obj.getJSONObject(key);
	            JSONArray arr = new JSONArray();
	            arr.put(one);
	            return arr;
	        } catch (JSONException e2) {
	            return null;
	        }
	    }
	}


	/**
	 * parent receives the views. outerParent is parent's own parent and is used only for table
	 * column flags. A JSON error in one entry skips that entry, and the rest are still built.
	 */
	public final void buildObjects(JSONArray objects, ViewGroup parent, Context context, ViewGroup outerParent) {

	    // --- Cached layout flags (avoid per-iteration getClass checks) ---
	    final boolean isScrollView   = (parent instanceof PGSScrollView || parent instanceof PGSHScrollView);
	    // These flags depend only on parent and outerParent, so they are computed once for the
	    // whole array.
	    final boolean isRelative     = (parent instanceof PGSRelativeLayout);
	    final boolean isTableRow     = (parent instanceof TableRow);
	    // Checks the exact simple name, so a subclass of PGSTableLayout would not set column
	    // flags.
	    final boolean isTableLayout  = (outerParent != null &&
	            "PGSTableLayout".equals(outerParent.getClass().getSimpleName()));

	    // idx is the entry's position in the JSON array and is reused as the table column index
	    // below, so skipped entries still use up an index.
	    for (int idx = 0; idx < objects.length(); idx++) {
	        try {
	            JSONObject object = objects.getJSONObject(idx);

	            // Entries without a Type are skipped without logging.
	            if (object.isNull("Type")) continue;
	            String objType = object.getString("Type");

	            // Sign of returned or updated view
	            View view = null;
	            // Set when an existing view of the same Type is updated instead of created; such a
	            // view is never added again.
	            boolean isModifyObject = false;

	            // --- Nested group ---
	            if (objType.compareTo("GROUP") == 0) {
	                // A nested group is built against this parent and added directly. It bypasses
	                // all the common property handling below. A group that fails to build is skipped.
	                ViewGroup groupView = buildGroup(object, context, parent);
	                // A failed nested group leaves nothing behind in this parent.
	                if (groupView != null) parent.addView(groupView);
	                continue;
	            }

	            // Popup objects are offset by 100
	            int parentType = ((ItemSource) parent).getTypeCode();
	            if (popup) parentType += 100;

	            // --- Read common fields in bulk ---
	            String name  = object.isNull("Name")  ? null : object.getString("Name");
	            // PosX and PosY default to 0 and are used only when the parent is a relative
	            // layout.
	            int posx     = object.isNull("PosX")  ? 0    : object.getInt("PosX");
	            int posy     = object.isNull("PosY")  ? 0    : object.getInt("PosY");
	            int weight   = object.isNull("Weight") ? 0   : object.getInt("Weight");
	            // Clickable defaults to true, and any event handler below forces it to true.
	            boolean clickable = object.isNull("Clickable") ? true  : object.getBoolean("Clickable");
	            boolean disable   = object.isNull("Disable")   ? false : object.getBoolean("Disable");
	            boolean hide      = object.isNull("Hide")      ? false : object.getBoolean("Hide");

	            // An empty or missing Name gets a generated one, so every view carries a tag for
	            // later lookup.
	            if (name == null || name.length() == 0) {
	                name = ((PGSMonitorActivity) context).command.nextName();
	            }

	            // Value source parse
	            PGSSource source = new PGSSource(Objects.requireNonNull(((PGSMonitorActivity) context).command));
	            // The source is parsed from the whole entry and attached to new and existing views
	            // alike.
	            source.parseJson(object);

	            // Size parse
	            String width = null, height = null;
	            PGSSize wSize = new PGSSize(Objects.requireNonNull(((PGSMonitorActivity) context).command));
	            PGSSize hSize = new PGSSize(Objects.requireNonNull(((PGSMonitorActivity) context).command));
	            if (!object.isNull("Width")) {
	                width = object.getString("Width");
	                wSize.parseSize(width);
	            }
	            if (!object.isNull("Height")) {
	                height = object.getString("Height");
	                hSize.parseSize(height);
	            }

	            // NotifyList
	            String notifyList = object.isNull("NotifyList") ? null : object.getString("NotifyList");

	            // Optional modify-existing scenario
	            View exists = parent.findViewWithTag(name);
	            if (exists != null) {
	                if (objType.compareTo(((ItemSource) exists).getValue("Type")) == 0) {
	                    // The entry's own NotifyList wins; otherwise the existing view's list is
	                    // kept.
	                    notifyList = notifyList != null
	                            ? notifyList
	                            : ((ItemSource) exists).getValue("NotifyList");

	                    if (width  != null) ((ItemSource) exists).setValue("Width",  width);
	                    if (height != null) ((ItemSource) exists).setValue("Height", height);
	                    // Weight is pushed only when given explicitly, so the default 0 never
	                    // resets an existing weight.
	                    if (!object.isNull("Weight")) ((ItemSource) exists).setValue("Weight", Integer.toString(weight));
	                    view = exists;
	                    isModifyObject = true;
	                }
	            }

	            // --- Create new views when no object of that name exists ---
	            if (exists == null) {

	                // TEXT
	                if (objType.compareTo("TEXT") == 0) {
	                    // Each type has its own default notify list of property names, used only
	                    // when the entry gives none.
	                    notifyList = notifyList != null ? notifyList : "Name,Text";
	                    view = new PGSText(context, parentType, name, wSize, hSize, weight);
	                    // defer base properties to the common block
	                }
	                // EDIT
	                else if (objType.compareTo("EDIT") == 0) {
	                    notifyList = notifyList != null ? notifyList : "Name,Value";
	                    PGSEdit edit = new PGSEdit(context, parentType, name, wSize, hSize, weight);
	                    edit.setHorizontallyScrolling(true);

	                    // Matched case-insensitively; any other value leaves the edit's default
	                    // input type.
	                    if (!object.isNull("InputType")) {
	                        String inputType = object.getString("InputType");
	                        if      (inputType.compareToIgnoreCase("Phone")  == 0) edit.setInputType(InputType.TYPE_CLASS_PHONE);
	                        else if (inputType.compareToIgnoreCase("Number") == 0) edit.setInputType(InputType.TYPE_CLASS_NUMBER);
	                        else if (inputType.compareToIgnoreCase("Date")   == 0) edit.setInputType(InputType.TYPE_CLASS_DATETIME);
	                    }
	                    view = edit;
	                }
	                // BUTTON
	                else if (objType.compareTo("BUTTON") == 0) {
	                    notifyList = notifyList != null ? notifyList : "Name,Text,Attr";
	                    view = new PGSButton(context, parentType, name, wSize, hSize, weight);
	                }
	                // IMAGEBTN
	                else if (objType.compareTo("IMAGEBTN") == 0) {
	                    notifyList = notifyList != null ? notifyList : "Name,Text,Attr";
	                    view = new PGSButton2(context, parentType, name, wSize, hSize, weight);
	                }
	                // CHECKBOX
	                else if (objType.compareTo("CHECKBOX") == 0) {
	                    notifyList = notifyList != null ? notifyList : "Name,Attr";
	                    view = new PGSCheckBox(context, parentType, name, wSize, hSize, weight);
	                }
	                // TOGGLE
	                else if (objType.compareTo("TOGGLE") == 0) {
	                    notifyList = notifyList != null ? notifyList : "Name,Attr";
	                    PGSToggleButton toggleButton = new PGSToggleButton(context, parentType, name, wSize, hSize, weight);
	                    // Index 0 is the off label and index 1 the on label; a missing label
	                    // becomes an empty string.
	                    String[] labels = new String[] {
	                        object.isNull("TextOff") ? "" : object.getString("TextOff"),
	                        object.isNull("TextOn")  ? "" : object.getString("TextOn")
	                    };
	                    toggleButton.setTextLabels(labels);
	                    view = toggleButton;
	                }
	                // RADIOBTN
	                else if (objType.compareTo("RADIOBTN") == 0) {
	                    notifyList = notifyList != null ? notifyList : "Name,Text,Attr";
	                    view = new PGSRadioButton(context, parentType, name, wSize, hSize, weight);
	                }
	                // PICTURE
	                else if (objType.compareTo("PICTURE") == 0) {
	                    notifyList = notifyList != null ? notifyList : "Name,File,ScaleX,ScaleY,OffsetX,OffsetY";
	                    view = new PGSPicture(context, parentType, name, wSize, hSize, weight);
	                }
	                // GRID (AdapterView)
	                else if (objType.compareTo("GRID") == 0) {
	                    notifyList = notifyList != null ? notifyList : "Name,Value,Text";

	                    PGSGridAdapter adapter = new PGSGridAdapter(context, true);
	                    PGSGridView gridView = null;
	                    // When the adapter rejects the JSON, gridView stays null and the entry is
	                    // skipped at the null check below.
	                    if (adapter.parseJson(object)) {
	                        gridView = new PGSGridView(context, parentType, name, wSize, hSize, weight);
	                        // The column count comes from the parsed adapter, so it must be read
	                        // after parseJson succeeds.
	                        gridView.setNumColumns(adapter.getColumnCount());
	                        gridView.setAdapter(adapter);
	                    }
	                    view = gridView;
	                }
	                // PULLDOWN (Spinner)
	                else if (objType.compareTo("PULLDOWN") == 0) {
	                    notifyList = notifyList != null ? notifyList : "Name,Value";

	                    PGSGridAdapter adapter = new PGSGridAdapter(context, false);
	                    PGSSpinner spinner = null;
	                    // The spinner adapter is built with false instead of true; as with the
	                    // grid, a failed parse leaves the view null.
	                    if (adapter.parseJson(object)) {
	                        spinner = new PGSSpinner(context, parentType, name, wSize, hSize, weight);
	                        spinner.setAdapter(adapter);
	                    }
	                    view = spinner;
	                }
	                // PROGRESS
	                else if (objType.compareTo("PROGRESS") == 0) {
	                    notifyList = notifyList != null ? notifyList : "Name,Value";
	                    view = new PGSProgressBar(context, parentType, name, wSize, hSize, weight);
	                }
	                // SLIDEBAR
	                else if (objType.compareTo("SLIDEBAR") == 0) {
	                    notifyList = notifyList != null ? notifyList : "Name,Value";
	                    PGSSlideBar slideBar = new PGSSlideBar(context, parentType, name, wSize, hSize, weight);
	                    // The context must implement PGSSlideBarListener, or the cast throws.
	                    slideBar.setListener((PGSSlideBarListener) context);
	                    view = slideBar;
	                }
	                // METER
	                else if (objType.compareTo("METER") == 0) {
	                    notifyList = notifyList != null ? notifyList : "Name,Value";
	                    view = new PGSMeter(context, parentType, name, wSize, hSize, weight);
	                }
	                // VLIST
	                else if (objType.compareTo("VLIST") == 0) {
	                    notifyList = notifyList != null ? notifyList : "Name,Value,ClickView";
	                    PGSVList vList = new PGSVList(context, parentType, name, wSize, hSize, weight);
	                    // Data is loaded first, then the list is refreshed and a new layout pass
	                    // is requested.
	                    vList.setData(object);
	                    vList.refresh();
	                    vList.requestLayout();
	                    view = vList;
	                }
	                // HLIST
	                else if (objType.compareTo("HLIST") == 0) {
	                    notifyList = notifyList != null ? notifyList : "Name,Value,ClickView";
	                    PGSHListView hList = new PGSHListView(context, parentType, name, wSize, hSize, weight);
	                    hList.setData(object);
	                    hList.refresh();
	                    hList.requestLayout();
	                    view = hList;
	                }
	                // GRAPH
	                else if (objType.compareTo("GRAPH") == 0) {
	                    notifyList = notifyList != null ? notifyList : "Name,File,ScaleX,ScaleY,OffsetX,OffsetY";
	                    PGSGraph graph = new PGSGraph(context, parentType, name, wSize, hSize, weight);
	                    graph.initTouchHandlers();
	                    view = graph;
	                }
	            }

	            // Null here means an unknown Type, a rejected adapter, or an existing view of a
	            // different Type.
	            if (view == null) continue;

	            // --- Easy properties (bulk-read & apply) ---
	            String[] propEasy = {
	                "Padding","Margin","TAlign","TColor","TSize","BGColor","CenterPosBase","CenterPosCursor",
	                "CenterPosTop","Pattern","Revers","Min","Max","Value","Vertical","EnablePinch","ScaleType",
	                "EnableCache","Thumbnail","InList","OffsetX","OffsetY","ScaleX","ScaleY","ScaleLock","DateScale",
	                "Text","Attr"
	            };
	            // Applied in array order, so Text and Attr come last. They reach existing views
	            // too, which is how an update changes content.
	            for (String item : propEasy) {
	                if (!object.isNull(item)) {
	                    ((ItemSource) view).setValue(item, object.getString(item));
	                }
	            }
	            ((ItemSource) view).setSource(source);
	            // The notify list, possibly null, is stored under its own tag key apart from the
	            // name tag.
	            view.setTag(R.integer.TAGOBJ_NOTIFYLIST, notifyList);
	            view.setEnabled(!disable);
	            // INVISIBLE keeps the view's space in the layout; Hide never uses GONE.
	            view.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);

	            if (!object.isNull("Alias")) {
	                view.setTag(R.integer.TAGOBJ_ALIAS, object.getString("Alias"));
	            }

	            // --- OnClick handling (array OR object) ---
	            JSONArray actions = optJSONArrayFromEither(object, "OnClick");
	            if (actions != null) {
	                // The commands are wrapped under a Commands key, giving "{'Commands':" + the
	                // indented array + "}".
	                String action = "{'Commands':" + actions.toString(4);
	                view.setTag(R.integer.TAGOBJ_ONCLICK, action + "}");
	                // AdapterView rejects setOnClickListener with an exception, so grids, spinners
	                // and other adapter views keep only the tag and are not forced clickable.
	                if (!(view instanceof AdapterView<?>)) {
	                    view.setOnClickListener((View.OnClickListener) context);
	                    clickable = true;
	                }
	            }
	            // Each handler string is stored under its own tag key and forces the view
	            // clickable.
	            if (!object.isNull("OnTouch"))   { view.setTag(R.integer.TAGOBJ_ONTOUCH,   object.getString("OnTouch"));   clickable = true; }
	            if (!object.isNull("OnSlide"))   { view.setTag(R.integer.TAGOBJ_ONSLIDE,   object.getString("OnSlide"));   clickable = true; }
	            if (!object.isNull("OnRelease")) { view.setTag(R.integer.TAGOBJ_ONRELEASE, object.getString("OnRelease")); clickable = true; }
	            // Runs after the handlers so they override an explicit Clickable false.
	            view.setClickable(clickable);

	            // --- Parent-specific additional processing (use cached flags) ---
	            if (isRelative) {
	                // set absolute position
	                RelativeLayout.LayoutParams prms = (RelativeLayout.LayoutParams) view.getLayoutParams();
	                // The view's layout params must already be RelativeLayout.LayoutParams. PosX
	                // 20 and PosY 40 give left and top margins of 20 and 40 pixels.
	                prms.setMargins(posx, posy, 0, 0);
	            } else if (isTableRow) {
	                // Stretch and Wrap default to false and Span to 1.
	                boolean stretchable = object.isNull("Stretch") ? false : object.getBoolean("Stretch");
	                boolean shrinkable  = object.isNull("Wrap")    ? false : object.getBoolean("Wrap");
	                int span = object.isNull("Span") ? 1 : object.getInt("Span");

	                // Span is written only when greater than 1, so the params' existing span stays
	                // otherwise.
	                if (span > 1) {
	                    ((TableRow.LayoutParams) view.getLayoutParams()).span = span;
	                }
	                // Column flags go on the enclosing table, which is outerParent when the parent
	                // is a row.
	                if (isTableLayout) {
	                    TableLayout tlayout = (TableLayout) outerParent;
	                    // The column index is the entry's position, e.g. the third entry marks
	                    // column 2; spans of earlier entries do not shift it.
	                    if (stretchable) tlayout.setColumnStretchable(idx, true);
	                    if (shrinkable)  tlayout.setColumnShrinkable(idx,  true);
	                }
	            }

	            // An updated view is already in the tree, so it is not added again.
	            if (isModifyObject)
	                continue;

	            // A scroll view takes only its first child
	            if (isScrollView) {
	                // Every view after a scroll view's first child is built but silently dropped.
	                if (parent.getChildCount() == 0) {
	                    parent.addView(view);
	                }
	            } else {
	                parent.addView(view);
	            }

	        } catch (JSONException e) {
	            // A JSON error abandons only this entry; a view created before the error is never
	            // added, and the loop goes on.
	            e.printStackTrace();
	        }
	    }
	}

}

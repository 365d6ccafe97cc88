/*
 * Holds a list description parsed from JSON and the adapter that renders it. The constructor
 * creates the adapter, reads BaseView as the row template and Prefix (default "__COL") as the
 * marker of placeholder values, turns the template's placeholders into ColumnMapping entries, and
 * finally loads the initial "Data" rows. The adapter reads baseView, context, container and
 * mappings back from this object while building each row, and setData or clear change its rows
 * later.
 */
package draretec.pgsmonitor;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PGSListView {
    final private String logTag = "PG@PGSListView:";

    private String prefix;
    JSONObject baseView;
    Context context;
    ViewGroup container;
    PGSListAdapter adapter;
    ArrayList mappings;

    public PGSListView(Context context, JSONObject json, ViewGroup container) {
        ArrayList dataArray;
        this.context = context;
        this.container = container;
        dataArray = new ArrayList<>();
        this.adapter = new PGSListAdapter(this, this.context, dataArray);
        try {
            // A missing or unparsable BaseView leaves baseView null. The adapter then shows each
            // row as an empty view.
            if (!json.isNull("BaseView")) this.baseView = json.getJSONObject("BaseView");
            else this.baseView = null;
            if (!json.isNull("Prefix")) this.prefix = json.getString("Prefix");
            else this.prefix = "__COL";
            this.mappings = new ArrayList();
            this.parseBindings(this.baseView);
        } catch (JSONException e) {
            this.baseView = null;
            e.printStackTrace();
        }
        // Rows load outside the try, so initial data is kept even when the template could not be
        // parsed.
        this.adapter.loadData(json);
    }

    // Collects values starting with the prefix as column bindings of the view with the given alias
    private void parseBindings(JSONObject json) {
        if (json == null) return;
        try {

            // Keys are visited in the object's iteration order; an "Objects" array is recursed
            // into, and each value that starts with the prefix and is longer than it becomes a
            // mapping numbered by the text after the prefix, e.g. "Text":"__COL2" maps column 2 to
            // key "Text".
            Iterator it = json.keys();
            int listCount = this.mappings.size();
            String alias = null;
            while(it.hasNext()){
                String key=it.next().toString();
                if (key.compareTo("Objects") == 0) {
                    JSONArray objs = json.getJSONArray("Objects");
                    for(int i=0; i<objs.length(); ++i) {
                        try {
                            JSONObject obj = objs.getJSONObject(i);
                            this.parseBindings(obj);
                        } catch(JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                String value = json.getString(key);
                if (value.length() > this.prefix.length() && value.substring(0, this.prefix.length()).compareTo(this.prefix) == 0) {
                    ColumnMapping cm = new ColumnMapping(this);
                    cm.alias = alias;
                    cm.column = Integer.parseInt(value.substring(this.prefix.length()));
                    cm.key = key;
                    this.mappings.add(cm);
                }
                if (key.compareTo("Alias") == 0) {
                    // Mappings added since this object was entered that still have no alias get
                    // this Alias, so the result is the same whether Alias comes before or after
                    // the placeholder keys.
                    if (listCount < this.mappings.size()) {
                        for(int i = listCount; i < this.mappings.size(); ++i) {
                            if(((ColumnMapping) this.mappings.get(i)).alias == null) {
                                ((ColumnMapping) this.mappings.get(i)).alias = value;
                            }
                        }
                    }
                    alias = value;
                }
            }

        } catch (JSONException e) {
        }
    }

    public BaseAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * Replaces all rows with the parsed array of arrays; unparsable text leaves the current rows
     * unchanged.
     */
    public void setData(String json) {
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(json);
            this.adapter.setRows(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void clear() {
        this.adapter.clear();
    }
}

/*
 * Adapts rows of JSON arrays to views for a PGSListView, keeping each row as a DataRow item.
 * setRows replaces all rows from a JSON array of arrays, loadData appends the arrays under a
 * "Data" key, and getView turns a row into a view: it builds or reuses a view from the owner's
 * baseView template, then for each ColumnMapping finds the descendant whose Alias matches and sets
 * the mapped key to that column's string.
 */
package draretec.pgsmonitor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PGSListAdapter extends ArrayAdapter {
    final PGSListView owner;

    public PGSListAdapter(PGSListView view, Context context, List objects) {
        super(context, 0, objects);
        this.owner = view;
    }

    /**
     * Depth-first search that checks view before its children and returns the first match, or
     * null; a null alias, or a view without an Alias, never matches. Every view visited must
     * implement ItemSource.
     */
    private View findViewByAlias(View view, String alias){
        View ret = null;

        final String viewAlias = ((ItemSource)view).getValue("Alias");
        if (viewAlias != null && alias != null && alias.compareTo(viewAlias) == 0) {
            ret = view;
        } else {
            if (view instanceof ViewGroup) {
                final ViewGroup group = (ViewGroup)view;
                for(int i=0; i < group.getChildCount(); ++i) {
                    View found = findViewByAlias(group.getChildAt(i), alias);
                    if (found != null) {
                        ret = found;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    public void setRows(JSONArray obj) {
        JSONArray column;
        DataRow row;

        try {
            this.clear();
            for(int i = 0; i < obj.length(); ++i) {
                column = obj.getJSONArray(i);
                row = new DataRow(this.owner);
                row.values = column;
                this.add(row);
            }
            // owner.adapter is this adapter, so the list is told to redraw once all rows are in; a
            // JSONException midway keeps the rows added so far and skips this call.
            this.owner.adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends without clearing or notifying; a missing or null "Data" entry adds nothing.
     */
    public void loadData(JSONObject json) {
        JSONArray obj, column;
        DataRow row;

        try {
            if(!json.isNull("Data")) {
                obj = json.getJSONArray("Data");
                for(int i = 0; i < obj.length(); ++i) {
                    column = obj.getJSONArray(i);
                    row = new DataRow(this.owner);
                    row.values = column;
                    this.add(row);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DataRow row;
        JSONArray columns;

        View ret;
        // A recycled view is refilled in place. Only a null convertView causes a new build from
        // the template; without a template every row is an empty view.
        if (convertView == null || this.owner.baseView == null) {
            if (this.owner.baseView == null) {
                return new View(getContext());
            } else {
                ViewBuilder builder = new ViewBuilder("");
                ret = builder.buildGroup(this.owner.baseView, this.owner.context, this.owner.container);
            }
        } else ret = convertView;
        row = ((DataRow)this.getItem(position));
        if(row != null) {
         columns = row.values;
            try {
                for (int i = 0; i < this.owner.mappings.size(); ++i) {
                    int colNo = ((ColumnMapping) this.owner.mappings.get(i)).column;
                    String alias = ((ColumnMapping) this.owner.mappings.get(i)).alias;
                    String key = ((ColumnMapping) this.owner.mappings.get(i)).key;
                    // Mappings past the row's end are skipped: column 3 on a row of three values
                    // (indices 0 to 2) sets nothing.
                    if (colNo < columns.length()) {
                        String value = columns.getString(colNo);
                        final View target = findViewByAlias(ret, alias);
                        if (target != null) {
                            ((ItemSource)target).setValue(key, value);
                            // The new value can change the view's size, so layout is requested
                            // again.
                            target.requestLayout();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }
}

/*
 * Holds one list row's JSON column values for its owning list view.
 */
package draretec.pgsmonitor;

import org.json.JSONArray;

public final class DataRow {
    final PGSListView owner;
    JSONArray values;

    public DataRow(PGSListView view) {
        this.owner = view;
    }
}

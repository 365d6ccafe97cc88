/*
 * Binds one row column index to a property key of an aliased view.
 */
package draretec.pgsmonitor;

public final class ColumnMapping {
    final PGSListView owner;

    String alias;
    int column;
    String key;

    public ColumnMapping(PGSListView view) {
        this.owner = view;
    }
}

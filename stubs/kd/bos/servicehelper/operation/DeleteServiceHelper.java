// Stand-in for the host platform's delete operation: deletes entity rows (and their entry rows)
// from the stand-in database (mapping in kd.bos.orm.query.StandInOrm).
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.StandInOrm;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /**
     * Deletes the main rows matching the filters and their entry rows; returns the number of main
     * rows deleted.
     */
    public static int delete(String entityName, QFilter[] filters) {
        return StandInOrm.delete(entityName, filters);
    }
}

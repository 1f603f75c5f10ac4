// Stand-in for the host platform's ORM query helper: reads entities from the stand-in database
// (mapping in kd.bos.orm.query.StandInOrm).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.StandInOrm;

/**
 * selectFields is a comma-separated list of properties; each result row carries them under the
 * names as written ("doc_manage.file_path" stays that key). Selecting entry fields gives one row
 * per entry row (a main row without entry rows still gives one row, with nulls).
 */
public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return StandInOrm.query(entityName, selectFields, filters);
    }

    /**
     * The first matching row, or null.
     */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = StandInOrm.query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Whether any row (joined with the entry rows that the filters name) matches.
     */
    public static boolean exists(String entityName, QFilter[] filters) {
        return StandInOrm.exists(entityName, filters);
    }
}

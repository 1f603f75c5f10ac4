// Stand-in for the host platform's business data loader: reads one entity with its entries from
// the stand-in database (mapping in kd.bos.orm.query.StandInOrm).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.StandInOrm;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /**
     * Every column of the row whose fid is pk, plus each entry listed for the entity in
     * /entry-tables.properties as a DynamicObjectCollection (entry rows' getPkValue() is their
     * fentryid as Long); null when there is no such row.
     */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return StandInOrm.loadSingle(pk, entityName);
    }
}

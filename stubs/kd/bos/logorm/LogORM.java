/*
 * Stand-in for the host platform's log ORM: inserts rows into the in-memory entity store that
 * HRBaseServiceHelper reads.
 */
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    public void insert(List<DynamicObject> rows) {
        rows.forEach(HRBaseServiceHelper::store);
    }
}

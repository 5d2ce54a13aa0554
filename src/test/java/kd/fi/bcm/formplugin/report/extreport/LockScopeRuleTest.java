/*
 * Saves a lock scope for model 1, scene P2BTEST, FY2025/M_M01 and member DS01 with org C01. It
 * then asks isLock about one changed input at a time.
 */
package kd.fi.bcm.formplugin.report.extreport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.datalock.LockScope;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;

class LockScopeRuleTest {

    @Test
    void lockedOnlyForScopeOrgsYearAndSegmentMember() {
        DynamicObject scope = BusinessDataServiceHelper.newDynamicObject("bcm_lockscope");
        scope.set("model", 1L);
        scope.set("scene", "P2BTEST");
        scope.set("year", "FY2025");
        scope.set("period", "M_M01");
        scope.set("lockdim", "DS01");
        scope.set("scopename", "stage1");
        SaveServiceHelper.save(new DynamicObject[]{scope});
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bcm_lockscopeorg");
        org.set("lockscope", scope.getLong("id"));
        org.set("org", "C01");
        SaveServiceHelper.save(new DynamicObject[]{org});
        // Nothing resets the database in this class, so the finally block deletes the scope and
        // its org link whatever the assertions do.
        try {
            LockScope lock = LockScopeServiceHelper.queryLockScope(1L, "P2BTEST", Collections.singleton("FY2025"),
                    Collections.singleton("M_M01"), Collections.singleton("CNY"));
            // isLock returns a pair: p1 is the locked flag and p2 lists the matching scopes, whose
            // p1 here is the name stage1.
            assertEquals("stage1", lock.isLock("FY2025", "M_M01", "CNY", "C01", "DS01").p2.get(0).p1);
            // Org C02, then member DS02, then year FY2026 in both query and check must each come
            // back unlocked, since the scope lists only C01, DS01 and FY2025.
            assertEquals(false, lock.isLock("FY2025", "M_M01", "CNY", "C02", "DS01").p1);
            assertEquals(false, lock.isLock("FY2025", "M_M01", "CNY", "C01", "DS02").p1);
            assertEquals(false, LockScopeServiceHelper.queryLockScope(1L, "P2BTEST", Collections.singleton("FY2026"),
                    Collections.singleton("M_M01"), Collections.singleton("CNY")).isLock("FY2026", "M_M01", "CNY", "C01", "DS01").p1);
        } finally {
            DeleteServiceHelper.delete("bcm_lockscopeorg", new QFilter("lockscope", "=", scope.getLong("id")).toArray());
            DeleteServiceHelper.delete("bcm_lockscope", new QFilter("scene", "=", "P2BTEST").toArray());
        }
    }
}

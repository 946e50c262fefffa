/*
 * Checks that RosterHelper.getRosterList returns each roster's members as text, keyed by roster
 * id, for all four kinds. It also checks that a second call gives the same lists after the members
 * are cleared from the inserted objects, and that the bree app cache holds them. Roster 1 counts
 * as a string roster because of its listtype, even though its category is emp, while the other
 * three are told apart by listcategory.
 */
package kd.hr.bree.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logorm.LogORM;
import kd.hr.hbp.common.cache.HRAppCache;

import org.junit.jupiter.api.Test;

class RosterHelperTest {

    @Test
    void rostersOfEveryKindAreLoadedOnceThenServedFromTheCache() {
        // A string roster is known by its listtype, whatever its category says.
        List<DynamicObject> rosters = List.of(
                roster(1L, "string", "emp", "stringentry", "stringvalue", "a", "b"),
                roster(2L, "other", "person", "personentry", "person", ref(501L)),
                roster(3L, "other", "emp", "empentry", "employee", ref(601L), ref(602L)),
                roster(4L, "other", "adminorg", "adminorgentry", "adminorg", ref(701L)));
        LogORM.create().insert(rosters);
        Map<Long, List<String>> expected = Map.of(1L, List.of("a", "b"), 2L, List.of("501"),
                3L, List.of("601", "602"), 4L, List.of("701"));

        // Id 99 has no roster and gets no key, and referenced members come back as their ids, such
        // as 501.
        assertEquals(expected, new RosterHelper().getRosterList(List.of(1L, 2L, 3L, 4L, 99L)));

        // Empties each entry collection a roster has; get returns null for the entries of the
        // other kinds.
        for (String entry : List.of("stringentry", "personentry", "empentry", "adminorgentry")) {
            rosters.forEach(r -> {
                if (r.get(entry) != null) {
                    r.getDynamicObjectCollection(entry).clear();
                }
            });
        }
        assertEquals(expected, new RosterHelper().getRosterList(List.of(1L, 2L, 3L, 4L)));
        // The cache key is roster_ plus the roster id.
        assertEquals(List.of("a", "b"), HRAppCache.get("bree").get("roster_1", List.class));
    }

    /**
     * Builds a roster with one row per member in the given entry, with the member set in the given
     * field.
     */
    private static DynamicObject roster(long id, String type, String category, String entry, String field, Object... members) {
        DynamicObject roster = new DynamicObject("brm_special_list");
        roster.set("id", id);
        roster.set("listtype", type);
        roster.set("listcategory", category);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Object member : members) {
            DynamicObject row = new DynamicObject(entry);
            row.set(field, member);
            rows.add(row);
        }
        roster.set(entry, rows);
        return roster;
    }

    private static DynamicObject ref(long id) {
        DynamicObject ref = new DynamicObject("bos_ref");
        ref.set("id", id);
        return ref;
    }
}

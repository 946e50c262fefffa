/*
 * Resolves roster ids to lists of member strings, serving hits from the "bree" app cache and
 * loading misses from the brm_special_list entity. Missed ids are sorted into four groups by list
 * type and category, each group is loaded with one query against its own entry collection, and
 * every loaded list goes into both the result map and the cache. Lookup and loading must build
 * keys through the same getCacheKey, or the cache is never hit. Ids absent from the database, or
 * matching no known kind, are simply missing from the returned map.
 */
package kd.hr.bree.business.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.bree.common.constants.RosterEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

public class RosterHelper extends HRBaseServiceHelper{

    private static final String ENTITY_NUMBER = "brm_special_list";
    private static final IHRAppCache CACHE = HRAppCache.get("bree");

    public RosterHelper() {
        super(ENTITY_NUMBER);
    }

    /**
     * Id 42 gives "roster_42"; a null id formats as "roster_null".
     */
    private String getCacheKey(Long rosterId) {
        return String.format(Locale.ROOT, "roster_%s", rosterId);
    }

    // get roster detail list by roster id list
    public Map<Long, List<String>> getRosterList(List<Long> rosterIds) {
        // Cached ids go straight into the result map, and only the remaining ids are queued so the
        // database is queried once for all misses.
        Map<Long, List<String>> rosterIdMap = Maps.newHashMapWithExpectedSize(16);
        List<Long> queryRosterId = Lists.newArrayListWithCapacity(rosterIds.size());
        for (Long rosterId : rosterIds) {
            List<String> rosterList = CACHE.get(getCacheKey(rosterId), List.class);
            if (rosterList != null) {
                rosterIdMap.put(rosterId, rosterList);
            } else {
                queryRosterId.add(rosterId);
            }
        }
        // If every id was cached, the entity is never queried.
        if (queryRosterId.isEmpty()) {
            return rosterIdMap;
        }
        List<Long> stringRosterId = Lists.newArrayListWithCapacity(rosterIds.size());
        List<Long> userRosterId = Lists.newArrayListWithCapacity(rosterIds.size());
        List<Long> empRosterId = Lists.newArrayListWithCapacity(rosterIds.size());
        List<Long> orgRosterId = Lists.newArrayListWithCapacity(rosterIds.size());
        QFilter[] filters = new QFilter[] { new QFilter("id", "in", queryRosterId) };
        DynamicObject[] rosterDys = this.query("id,listtype,listcategory", filters);
        // A string-type list is claimed by listtype before any category is checked, so its
        // category is ignored; a roster that matches none of the four branches is dropped.
        for (DynamicObject roster : rosterDys) {
            if (RosterEnum.STRING.getType().equals(roster.get("listtype"))) {
                stringRosterId.add(roster.getLong("id"));
            } else if (RosterEnum.ADMINORG.getType().equals(roster.get("listcategory"))) {
                orgRosterId.add(roster.getLong("id"));
            } else if (RosterEnum.EMP.getType().equals(roster.get("listcategory"))) {
                empRosterId.add(roster.getLong("id"));
            } else if (RosterEnum.PERSON.getType().equals(roster.get("listcategory"))) {
                userRosterId.add(roster.getLong("id"));
            }
        }
        // Each call returns at once for an empty group, so at most four extra queries run.
        this.getRosterList(rosterIdMap, stringRosterId, RosterEnum.STRING.getEntityNumber(), RosterEnum.STRING.getSelectField());
        this.getRosterList(rosterIdMap, userRosterId, RosterEnum.PERSON.getEntityNumber(), RosterEnum.PERSON.getSelectField());
        this.getRosterList(rosterIdMap, empRosterId, RosterEnum.EMP.getEntityNumber(), RosterEnum.EMP.getSelectField());
        this.getRosterList(rosterIdMap, orgRosterId, RosterEnum.ADMINORG.getEntityNumber(), RosterEnum.ADMINORG.getSelectField());
        return rosterIdMap;
    }

    /**
     * Queries the given ids, selecting the field path "entityNumber.selectField" so each row
     * carries its entry collection. Reference values become their primary key as a string and
     * other values use toString. An empty collection yields an empty list, and that list is cached
     * too. Each list replaces any existing map entry and refreshes the cache for that id.
     */
    public void getRosterList(Map<Long, List<String>> rosterIdMap, List<Long> rosterIds, String entityNumber,
                               String selectField) {
        if (CollectionUtils.isEmpty(rosterIds)) {
            return;
        }
        QFilter[] filters = new QFilter[] { new QFilter("id", "in", rosterIds) };
        DynamicObject[] rosterDys = this.query(entityNumber + "." + selectField, filters);
        for (DynamicObject rosterDy : rosterDys) {
            List<String> rosterList = rosterDy.getDynamicObjectCollection(entityNumber).stream()
                    .map(dynamicObject -> {
                        Object obj = dynamicObject.get(selectField);
                        if (obj instanceof DynamicObject) {
                            return ((DynamicObject) obj).getPkValue().toString();
                        }
                        return obj.toString();
                    }).collect(Collectors.toList());
            Long id = rosterDy.getLong("id");
            rosterIdMap.put(id, rosterList);
            CACHE.put(getCacheKey(id), rosterList);
        }
    }

}

/*
 * Reads the stored DRL rules (t_brm_drlrule, whose fid is the rule design id) of the current
 * account for runtime updates.
 */
package kd.hr.bree.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 规则DRL数据库辅助类
 */
public class RuleDBHelper {

    private RuleDBHelper() {
    }

    /**
     * 获取容器下指定规则的DRL：rulecontent、packagename、kbasekey
     */
    public static DynamicObjectCollection getDrlRules(String simpleKey, List<Long> ruleDesignIds) {
        // The same collection is returned unfilled when no ids are given, so no query runs with an
        // empty in list; it is also the one the row handler fills and returns.
        DynamicObjectCollection rules = new DynamicObjectCollection();
        if (ruleDesignIds.isEmpty()) {
            return rules;
        }
        // The bound values follow the placeholder order, key first and then each id in list order:
        // ids [5, 7] give fid in (?,?) with values [key, 5, 7].
        return DB.query(new DBRoute("hr"), "select fid,fkbasekey,fpackagename,frulecontent from t_brm_drlrule where fkbasekey = ? and fid in ("
                + placeholders(ruleDesignIds) + ")", params(simpleKey, ruleDesignIds), rs -> {
            while (rs.next()) {
                // Each row becomes a t_brm_drlrule object carrying id, kbasekey, packagename and
                // rulecontent.
                DynamicObject rule = new DynamicObject("t_brm_drlrule");
                rule.set("id", rs.getLong("fid"));
                rule.set("kbasekey", rs.getString("fkbasekey"));
                rule.set("packagename", rs.getString("fpackagename"));
                rule.set("rulecontent", rs.getString("frulecontent"));
                rules.add(rule);
            }
            return rules;
        });
    }

    /**
     * 容器下除这些规则外没有其他规则时为true
     */
    public static boolean notContainOtherRule(String simpleKey, List<Long> ruleDesignIds) {
        String sql = "select count(*) from t_brm_drlrule where fkbasekey = ?";
        // With no ids the not in clause is left off, so the count covers every rule of the key and
        // the values hold only the key.
        if (!ruleDesignIds.isEmpty()) {
            sql += " and fid not in (" + placeholders(ruleDesignIds) + ")";
        }
        // True only when a count row comes back and that count is zero.
        return DB.query(new DBRoute("hr"), sql, params(simpleKey, ruleDesignIds), rs -> rs.next() && rs.getLong(1) == 0);
    }

    /**
     * One question mark per id, joined by commas: three ids give ?,?,?.
     */
    private static String placeholders(List<Long> ruleDesignIds) {
        return String.join(",", Collections.nCopies(ruleDesignIds.size(), "?"));
    }

    private static Object[] params(String simpleKey, List<Long> ruleDesignIds) {
        List<Object> params = new ArrayList<>(ruleDesignIds.size() + 1);
        params.add(simpleKey);
        params.addAll(ruleDesignIds);
        return params.toArray();
    }
}

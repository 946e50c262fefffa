/*
 * Reads and maintains rule-container data in the hr database for executor initialization.
 * getRuleListFromDB loads every row of t_brm_drlrule and rewrites package names and tenant-account
 * flags stored for another tenant or account into the current ones. classifySceneProcess then
 * groups those rows by container name, keeping only keys in the given set, such as the one
 * getSimpleKeyFromDB returns. The t_brm_drlkbase helpers list container keys and read, clear and
 * batch-save the fserializeddata column, while buildKBase turns keys into kbase and ksession XML
 * fragments. The account helpers filter the environment's accounts by a tenantId plus accountId
 * key.
 */
package kd.hr.bree.business.rule;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.bree.common.constants.InitStateEnum;
import kd.hr.bree.common.tool.RuleNamesTool;

/**
 * 规则执行器的初始化辅助类， 细化初始化时的一些动作,获取租户账套中的规则包初始化数据
 *
 */
public class RuleExecInitHelper {

    private static final Log LOGGER = LogFactory.getLog(RuleExecInitHelper.class);

    /**
     * Keys must match in full, so one containing any other character, such as a dot or space, is
     * skipped by every t_brm_drlkbase reader here.
     */
    private static final Pattern KBASE_KEY_PATTERN = Pattern.compile("[A-Za-z0-9_]+");

    /**
     * Column label shared by the three key readers.
     */
    private static final String FKBASEKEY = "fkbasekey";

    /**
     * 从数据库中获取容器列表
     *
     * @param tenantId  租户
     * @param accountId 账套
     * @return 规则列表
     */
    public static List<Map<String, String>> getRuleListFromDB(final String tenantId, final String accountId) {
        // 从库中查，可能需要优化
        return DB.query(new DBRoute("hr"), "select fid,fkbasekey,fpackagename,frulecontent from t_brm_drlrule", rs -> {
            List<Map<String, String>> rules = Lists.newArrayListWithCapacity(1024);
            while (rs.next()) {
                Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(16);
                ruleMap.put("id", rs.getString("fid"));
                ruleMap.put("kbasekey", rs.getString("fkbasekey"));
                // 为了解决函数里用到包名的问题，需要根据包名类型，把相关包名都替换了。
                String packageNameCurrent = RuleNamesTool.getPackageDefaultName(tenantId, accountId, rs.getString("fkbasekey"));
                String packageNameDB = rs.getString("fpackagename");
                // When the stored package equals the one derived for this tenant, account and key,
                // the row is used unchanged; otherwise package references and tenant-account flags
                // in the rule text are rewritten to the current values.
                if (packageNameCurrent.equals(packageNameDB)) {
                    ruleMap.put("packagename", rs.getString("fpackagename"));
                    ruleMap.put("rulecontent", rs.getString("frulecontent"));
                } else {
                    // 包名的第三、四段是租户名和帐套名
                    String[] pkgSplits = packageNameDB.split("\\.");
                    String oldTenant = pkgSplits[2];
                    String oldAccount = pkgSplits[3].replace("a", "");
                    // account是带a前缀
                    String ruleContent = rs.getString("frulecontent")
                            .replaceAll(packageNameDB, packageNameCurrent)
                            .replaceAll(RuleNamesTool.getTenantAccountFlag(oldTenant, oldAccount),
                                    RuleNamesTool.getTenantAccountFlag(tenantId, accountId));
                    // The stored package name is replaced in the result, so callers only see names
                    // for the current tenant and account.
                    ruleMap.put("packagename", packageNameCurrent);
                    ruleMap.put("rulecontent", ruleContent);
                }
                // No row is filtered here; selection by container key happens in
                // classifySceneProcess.
                rules.add(ruleMap);
            }
            return rules;
        });
    }

    /**
     * 根据固定的规则包命名规则，把数据库中查出来的规则列表分门别类
     *
     * @param simpleKeySet 简单规则
     * @param ruleList     规则列表
     * @return 规则包:规则列表的mapping
     */
    public static Map<String, List<Map<String, String>>> classifySceneProcess(Set<String> simpleKeySet, List<Map<String, String>> ruleList) {
        // 区分租户的规则, 目前按就写死
        Map<String, List<Map<String, String>>> allRules = Maps.newHashMapWithExpectedSize(16);
        // Rows keep their query order within each group, and a row whose kbasekey is absent from
        // simpleKeySet is dropped. E.g. keys {A} with rows A, B, A give one entry, keyed by
        // getKBaseName of A, holding two rows.
        for (Map<String, String> ruleMap : ruleList) {
            String simpleKey = ruleMap.get("kbasekey");
            if (simpleKeySet.contains(simpleKey)) {
                String kBaseName = RuleNamesTool.getKBaseName(simpleKey);
                // Two keys that map to the same container name would land in one shared list.
                if (!allRules.containsKey(kBaseName)) {
                    List<Map<String, String>> kbaseList = Lists.newArrayListWithExpectedSize(16);
                    kbaseList.add(ruleMap);
                    allRules.put(kBaseName, kbaseList);
                } else {
                    allRules.get(kBaseName).add(ruleMap);
                }
            }
        }
        // An empty key set or rule list gives an empty map.
        return allRules;
    }

    /**
     * 获取所有容器名称
     *
     * @return 容器名称集合
     */
    public static Set<String> getSimpleKeyFromDB() {
        return DB.query(new DBRoute("hr"), "select fkbasekey from t_brm_drlkbase", rs -> {
            // A set, so duplicate keys from the table collapse into one.
            Set<String> keys = Sets.newHashSetWithExpectedSize(128);
            while (rs.next()) {
                String key = rs.getString(FKBASEKEY);
                if (checkKey(key)) {
                    keys.add(key);
                }
            }
            return keys;
        });
    }

    /**
     * 查询出创建后但是还没有做过序列化的容器名key
     *
     * @return simpleKey的集合
     */
    public static Set<String> getNeedSerializeSimpleKeyFromDB() {
        // Only keys whose fserializeddata is null, which includes those cleared by
        // setSerializedDataNull.
        return DB.query(new DBRoute("hr"), "select fkbasekey from t_brm_drlkbase where fserializeddata is null", rs -> {
            Set<String> keys = Sets.newHashSetWithExpectedSize(128);
            while (rs.next()) {
                String key = rs.getString(FKBASEKEY);
                if (checkKey(key)) {
                    keys.add(key);
                }
            }
            return keys;
        });
    }


    /**
     * 查询出创建后的key和data
     *
     * @return key和序列化数据的列表
     */
    public static List<String[]> getSimpleKeyDataFromDB() {
        return DB.query(new DBRoute("hr"), "select fkbasekey,fserializeddata from t_brm_drlkbase", rs -> {
            // A list rather than a set, so each valid row is kept even if its key repeats.
            List<String[]> keys = new ArrayList<>(128);
            while (rs.next()) {
                String key = rs.getString(FKBASEKEY);
                if (checkKey(key)) {
                    // Index 0 holds the key and index 1 the serialized data, which may be null.
                    keys.add(new String[]{key, rs.getString("fserializeddata")});
                }
            }
            return keys;
        });
    }

    /**
     * 根据容器简单名从数据库获取规则包的序列化数据
     *
     * @param kbaseKey 简单名
     * @return 序列化数据
     */
    public static String getSerializedDataFromDB(String kbaseKey) {
        return DB.query(new DBRoute("hr"), "select fserializeddata from t_brm_drlkbase where fkbasekey = ?", new Object[]{kbaseKey}, rs -> {
            // Only the first matching row is read; null is returned both when no row matches and
            // when its data is null.
            if (rs.next()) {
                return rs.getString("fserializeddata");
            }
            return null;
        });
    }

    /**
     * 序列化数据清空
     *
     * @param simpleKeySet set
     */
    public static void setSerializedDataNull(Set<String> simpleKeySet) {
        // 空集合不会匹配任何容器
        if (simpleKeySet.isEmpty()) {
            // Returning here also avoids building an in clause with no placeholders.
            return;
        }
        // One placeholder per key, e.g. three keys give ?,?,? bound in the order of
        // simpleKeySet.toArray().
        String placeholders = Joiner.on(",").join(Collections.nCopies(simpleKeySet.size(), "?"));
        DB.execute(
                new DBRoute("hr"),
                "update t_brm_drlkbase set fserializeddata = null where fkbasekey in (" + placeholders + ")",
                simpleKeySet.toArray());
    }

    /**
     * 将规则包的序列化数据保存至数据库
     *
     * @param params DATA:KBASEKEY
     */
    public static void saveSerializedDataFromDB(List<Object[]> params) {
        // Each Object[] must hold the serialized data first and the key second, matching the
        // placeholder order; all rows go to the database as one batch.
        DB.executeBatch(new DBRoute("hr"),
                "update t_brm_drlkbase set fserializeddata = ? where fkbasekey = ?",
                params);
    }

    /**
     * 获取未被初始化的账套
     *
     * @param initLoadMap 已加载账套数据
     * @return 未加载账套数据
     */
    public static List<Account> getUnloadAccount(final Map<String, InitStateEnum> initLoadMap) {
        List<Account> filterAccountList = new ArrayList<>();
        List<Account> accountList = AccountUtils.getAllAccountsOfCurrentEnv();
        for (Account acc : accountList) {
            // Membership is by tenantId plus accountId with no separator, the same form as
            // getAccountMapKey; any entry marks an account loaded, whatever its InitStateEnum
            // value.
            if (!initLoadMap.containsKey(acc.getTenantId() + acc.getAccountId())) {
                filterAccountList.add(acc);
            }
        }
        return filterAccountList;
    }

    /**
     * 仅加载当前租户，当前账套的信息
     */
    public static List<Account> getCurAccount() {
        List<Account> curAccountList = new ArrayList<>();
        List<Account> accountList = AccountUtils.getAllAccountsOfCurrentEnv();
        for (Account acc : accountList) {
            // The result is empty when no account of the environment matches the current request's
            // tenant and account.
            if (getAccountMapKey().equals(acc.getTenantId() + acc.getAccountId())) {
                curAccountList.add(acc);
            }
        }
        return curAccountList;
    }

    /**
     * Same markup as the one-argument overload, but each container name is also appended to the
     * caller's kBaseNameList in the set's iteration order.
     */
    public static String buildKBase(Set<String> simpleKeySet, List<String> kBaseNameList) {
        StringBuilder sb = new StringBuilder();
        for (String simpleKey : simpleKeySet) {
            String kBaseName = RuleNamesTool.getKBaseName(simpleKey);
            String kSessionName = RuleNamesTool.getKSessionName(simpleKey);
            String packageName = RuleNamesTool.getPackageDefaultName(simpleKey);
            kBaseNameList.add(kBaseName);
            sb.append("<kbase ");
            // 容器名字
            sb.append(" name=\"").append(kBaseName).append("\" ");
            // 打进来的包名
            sb.append(" packages=\"").append(packageName).append("\" ");
            sb.append(" default=\"false\" ");
            // 并发处理
            sb.append(" eventProcessingMode=\"cloud\" ");
            // 不影响会话中引用业务对象逻辑
            sb.append(" equalsBehavior=\"equality\" ");
            // 取消议程批评
            sb.append(" declarativeAgenda=\"disabled\" ");
            // 不按固定顺序
            sb.append(" sequential=\"false\" ");
            sb.append(" sessionsPool=\"-1\" ");
            // bean单例
            sb.append(" scope=\"javax.enterprise.context.ApplicationScoped\" ");

            // The kbase element stays open so the ksession element nests inside it; it is closed
            // below.
            sb.append(" > ");
            sb.append(" <ksession ");
            // session名字
            sb.append(" name=\"").append(kSessionName).append("\" ");
            // session类型，有状态的
            sb.append(" type=\"stateful\" ");
            sb.append(" default=\"false\" ");
            sb.append(" clockType=\"realtime\" ");
            sb.append(" beliefSystem=\"simple\" ");

            sb.append(" /> ");

            sb.append(" </kbase> ");
        }
        return sb.toString();
    }

    /**
     * 构建容器相关配置类
     *
     * @param simpleKeySet 容器名
     * @return 预制内容
     */
    public static String buildKBase(Set<String> simpleKeySet) {
        // Emits one kbase with one stateful ksession per key; an empty set yields an empty string.
        StringBuilder sb = new StringBuilder();
        for (String simpleKey : simpleKeySet) {
            String kBaseName = RuleNamesTool.getKBaseName(simpleKey);
            String kSessionName = RuleNamesTool.getKSessionName(simpleKey);
            String packageName = RuleNamesTool.getPackageDefaultName(simpleKey);
            sb.append("<kbase ");
            // 容器名字
            sb.append(" name=\"").append(kBaseName).append("\" ");
            // 打进来的包名
            sb.append(" packages=\"").append(packageName).append("\" ");
            sb.append(" default=\"false\" ");
            // 并发处理
            sb.append(" eventProcessingMode=\"cloud\" ");
            // 不影响会话中引用业务对象逻辑
            sb.append(" equalsBehavior=\"equality\" ");
            // 取消议程批评
            sb.append(" declarativeAgenda=\"disabled\" ");
            // 不按固定顺序
            sb.append(" sequential=\"false\" ");
            sb.append(" sessionsPool=\"-1\" ");
            // bean单例
            sb.append(" scope=\"javax.enterprise.context.ApplicationScoped\" ");

            sb.append(" > ");

            sb.append(" <ksession ");
            // session名字
            sb.append(" name=\"").append(kSessionName).append("\" ");
            // session类型，有状态的
            sb.append(" type=\"stateful\" ");
            sb.append(" default=\"false\" ");
            sb.append(" clockType=\"realtime\" ");
            sb.append(" beliefSystem=\"simple\" ");

            sb.append(" /> ");

            sb.append(" </kbase> ");
        }
        return sb.toString();
    }

    /**
     * 检查容器key是否只由字母、数字和下划线组成
     */
    public static boolean checkKey(String key) {
        // matches() needs the whole key to fit, e.g. rule_01 passes and rule.01 fails.
        Matcher matcher = KBASE_KEY_PATTERN.matcher(key);
        return matcher.matches();
    }

    /**
     * 当前租户与账套拼接的key
     */
    protected static String getAccountMapKey() {
        // Concatenated with no separator, matching the keys compared in getCurAccount and
        // getUnloadAccount.
        return RequestContext.get().getTenantId() + RequestContext.get().getAccountId();
    }

}

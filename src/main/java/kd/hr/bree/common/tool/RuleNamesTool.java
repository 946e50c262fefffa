/*
 * The one naming scheme of packages, kbases, sessions and rules, per tenant and account. Each kbase
 * has one stateful session named after it. The one-argument forms take the tenant and account from
 * the current request context. Segments 2 and 3 of a package name are the tenant and "a" + account.
 */
package kd.hr.bree.common.tool;

import kd.bos.context.RequestContext;

/**
 * 规则相关命名工具
 */
public class RuleNamesTool {

    private RuleNamesTool() {
    }

    /**
     * t1 与 1001 得到 t1_a1001
     */
    public static String getTenantAccountFlag(String tenantId, String accountId) {
        return tenantId + "_a" + accountId;
    }

    public static String getPackageDefaultName(String tenantId, String accountId, String simpleKey) {
        return "kd.bree." + tenantId + ".a" + accountId + "." + simpleKey;
    }

    public static String getPackageDefaultName(String simpleKey) {
        return getPackageDefaultName(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), simpleKey);
    }

    public static String getKBaseName(String tenantId, String accountId, String simpleKey) {
        return "kbase_" + getTenantAccountFlag(tenantId, accountId) + "_" + simpleKey;
    }

    public static String getKBaseName(String simpleKey) {
        return getKBaseName(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), simpleKey);
    }

    public static String getKSessionName(String tenantId, String accountId, String simpleKey) {
        return getKBaseName(tenantId, accountId, simpleKey);
    }

    public static String getKSessionName(String simpleKey) {
        return getKBaseName(simpleKey);
    }

    /**
     * 目标规则的一个ID得到两条规则：此名称加 _target 与 _target_else
     */
    public static String getRuleDrlName(String tenantId, String accountId, String ruleDesignId) {
        return "rule_" + getTenantAccountFlag(tenantId, accountId) + "_" + ruleDesignId;
    }

    public static String getTargetMapKey(String targetId) {
        return "target_" + targetId;
    }
}

/*
 * A policy as the result assembly needs it: its mode ("FullMatch" keeps every rule of the chosen
 * org level, another mode the lowest ruleOrder), whether the deepest org goes first, the input
 * parameter that holds the org, and its default and roster results as JSON with a resultList.
 */
package kd.hr.bree.common.model;

/**
 * 政策缓存
 */
public class PolicyCache {

    private Long policyId;

    private String policyNumber;

    private String mode;

    /**
     * 组织最小优先
     */
    private Boolean minFirst;

    private String orgParam;

    /**
     * 未命中时返回默认结果
     */
    private boolean returnDefault;

    /**
     * 默认结果
     */
    private String results;

    /**
     * 名单结果
     */
    private String rosterResult;

    public Long getPolicyId() {
        return policyId;
    }

    public void setPolicyId(Long policyId) {
        this.policyId = policyId;
    }

    public String getPolicyNumber() {
        return policyNumber;
    }

    public void setPolicyNumber(String policyNumber) {
        this.policyNumber = policyNumber;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public Boolean isMinFirst() {
        return minFirst;
    }

    public void setMinFirst(Boolean minFirst) {
        this.minFirst = minFirst;
    }

    public String getOrgParam() {
        return orgParam;
    }

    public void setOrgParam(String orgParam) {
        this.orgParam = orgParam;
    }

    public boolean isReturnDefault() {
        return returnDefault;
    }

    public void setReturnDefault(boolean returnDefault) {
        this.returnDefault = returnDefault;
    }

    public String getResults() {
        return results;
    }

    public void setResults(String results) {
        this.results = results;
    }

    public String getRosterResult() {
        return rosterResult;
    }

    public void setRosterResult(String rosterResult) {
        this.rosterResult = rosterResult;
    }
}

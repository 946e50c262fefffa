/*
 * Constants shared by the rule engine.
 */
package kd.hr.bree.common.constants;

/**
 * 规则常量
 */
public class RuleConstants {

    /**
     * 执行日志错误信息的最大长度
     */
    public static final int ERR_MSG_LENGTH = 2000;

    private RuleConstants() {
    }
}

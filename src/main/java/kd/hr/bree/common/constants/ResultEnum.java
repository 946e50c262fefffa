/*
 * Response codes of the rule engine: success, and the states in which no session can be served
 * yet. getCode() is what a response map carries as "responseCode".
 */
package kd.hr.bree.common.constants;

/**
 * 规则引擎响应结果
 */
public enum ResultEnum {
    SUCCESS("200", "success"),
    INIT_NON_FAILURE("601", "规则引擎未初始化，已开始初始化，请稍后重试"),
    INIT_ING("602", "规则正在初始化，请稍后重试"),
    INIT_IN_QUEUE("603", "规则已在初始化队列中，请稍后重试"),
    INIT_JUMP_QUEUE("604", "规则已加入初始化队列，请稍后重试"),
    INIT_FULL_QUEUE("605", "规则初始化队列已满，请稍后重试"),
    EXE_ACCOUNT_FAIL("606", "当前账套规则加载失败，已开始重新加载，请稍后重试"),
    EXE_SESSION_NULL("607", "未找到规则会话");

    private final String code;

    private final String message;

    ResultEnum(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

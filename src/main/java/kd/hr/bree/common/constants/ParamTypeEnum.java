/*
 * Types of a rule's parameters and results; getEnum finds one by its type text, null when none
 * has it.
 */
package kd.hr.bree.common.constants;

/**
 * 参数类型
 */
public enum ParamTypeEnum {
    STRING("string"),
    NUMBER("number"),
    BOOLEAN("boolean"),
    DATE("date"),
    DYNAMICOBJECT("dynamicObject"),
    BASEDATA("basedata");

    private final String type;

    ParamTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static ParamTypeEnum getEnum(String type) {
        for (ParamTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}

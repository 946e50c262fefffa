/*
 * Kinds of roster (brm_special_list). STRING's type is matched against a roster's listtype, the
 * others' against its listcategory; each kind keeps its members in its own entry collection, one
 * member per entry in the select field.
 */
package kd.hr.bree.common.constants;

/**
 * 名单类型
 */
public enum RosterEnum {
    STRING("string", "stringentry", "stringvalue"),
    PERSON("person", "personentry", "person"),
    EMP("emp", "empentry", "employee"),
    ADMINORG("adminorg", "adminorgentry", "adminorg");

    private final String type;

    private final String entityNumber;

    private final String selectField;

    RosterEnum(String type, String entityNumber, String selectField) {
        this.type = type;
        this.entityNumber = entityNumber;
        this.selectField = selectField;
    }

    public String getType() {
        return type;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getSelectField() {
        return selectField;
    }
}

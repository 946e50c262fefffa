/*
 * Reads values out of a scene's parameters. A dotted parameter such as "emp.org.id" names the
 * input parameter "emp" and the property path "org.id" on it.
 */
package kd.hr.bree.common.tool;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 场景对象取值工具
 */
public class SceneObjValueTool {

    private SceneObjValueTool() {
    }

    /**
     * emp.org.id 得到 paramNum: emp，property: org.id
     */
    public static Map<String, String> getPropertyByBdOrDy(String param) {
        Map<String, String> proMap = new HashMap<>(2);
        int dot = param.indexOf('.');
        proMap.put("paramNum", param.substring(0, dot));
        proMap.put("property", param.substring(dot + 1));
        return proMap;
    }

    /**
     * 取orgParam指向的行政组织ID，先取输入参数，取不到再取补充参数
     */
    public static String getAdminOrgId(String orgParam, Map<String, Object> inputParams, Map<String, Object> supplyParams) {
        Object adminOrgId = getParamValue(orgParam, inputParams);
        if (adminOrgId == null) {
            adminOrgId = getParamValue(orgParam, supplyParams);
        }
        return adminOrgId == null ? null : adminOrgId.toString();
    }

    private static Object getParamValue(String param, Map<String, Object> params) {
        if (!param.contains(".")) {
            return params.get(param);
        }
        Map<String, String> proMap = getPropertyByBdOrDy(param);
        Object value = params.get(proMap.get("paramNum"));
        return value instanceof DynamicObject ? ((DynamicObject) value).get(proMap.get("property")) : null;
    }

    /**
     * 多选基础资料的分录指向的基础资料ID
     */
    public static Object getMulBaseDataId(DynamicObject element) {
        return ((DynamicObject) element.get("fbasedataid")).getPkValue();
    }
}

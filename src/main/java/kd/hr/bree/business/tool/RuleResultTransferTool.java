/*
 * Turns a rule's JSON result definitions into lists of field maps with the keys field, fieldType
 * and value, plus entityType where present. Each value is resolved against a SceneObject and
 * returned as a string. getResultValue picks the source by valueType: an input parameter, a
 * literal parsed by field type, or a computed target result. getResultString then formats dates
 * and converts everything else to a string. transferFieldJson4Param reads the resultList of a JSON
 * object, while transferFieldJson reads a bare JSON array that uses different key names.
 */
package kd.hr.bree.business.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.bree.business.helper.RuleServiceHelper;
import kd.hr.bree.common.constants.ParamTypeEnum;
import kd.hr.bree.common.model.SceneObject;
import kd.hr.bree.common.tool.RuleNamesTool;
import kd.hr.bree.common.tool.SceneObjValueTool;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 规则结果转换Tool
 */
public class RuleResultTransferTool {

    /**
     * Log entries appear under RuleServiceHelper's name, not under this class's name.
     */
    private static final Log logger = LogFactory.getLog(RuleServiceHelper.class);

    private RuleResultTransferTool() {
    }

    /**
     * 进行了json的一次转换，并且针对 泛基础资料表单一处理
     */
    public static List<Map<String, Object>> transferFieldJson4Param(SceneObject sceneObject, String fieldJsonStr) {
        // Null or empty input gives a new, modifiable empty list.
        if (StringUtils.isEmpty(fieldJsonStr)) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> fieldJsonList = Lists.newArrayListWithExpectedSize(32);
        JSONObject result = JSON.parseObject(fieldJsonStr);
        JSONArray jsonArray = result.getJSONArray("resultList");
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            Map<String, Object> fieldJson = Maps.newHashMapWithExpectedSize(4);
            String fieldName = jsonObject.getString("param"),
                    valueType = jsonObject.getString("valueType"),
                    fieldType =  jsonObject.getString("paramType"),
                    value = jsonObject.getString("value"),
                    dateFormat = jsonObject.getString("dateFormat");

            //泛基础资料处理
            String[] fieldNameArr =  fieldName.split("\\.",3);
            if (fieldNameArr.length == 3) {
                fieldName = fieldNameArr[0] +  "." + fieldNameArr[2];
                fieldJson.put("entityType",fieldNameArr[1]);
            }

            fieldJson.put("field", fieldName);
            fieldJson.put("fieldType", fieldType);
            String resultVal = getResultString(sceneObject, valueType, fieldType, value, dateFormat);
            fieldJson.put("value", resultVal);
            fieldJsonList.add(fieldJson);
        }
        return fieldJsonList;
    }

    public static String getResultString(SceneObject sceneObject, String valueType, String fieldType, String value, String dateFormat) {
        Object result = getResultValue(sceneObject, valueType, fieldType, value, dateFormat);
        // Dates use the item's own pattern, or yyyy-MM-dd if it has none. Other values use
        // toString, so a NUMBER literal "5" comes back as "5.0".
        if (result instanceof Date) {
            if (HRStringUtils.isEmpty(dateFormat)) {
                dateFormat = "yyyy-MM-dd";
            }
            return HRDateTimeUtils.format((Date) result, dateFormat);
        } else if (result == null) {
            return null;
        } else {
            return result.toString();
        }
    }

    public static Object getResultValue(SceneObject sceneObject, String valueType, String fieldType, String value, String dateFormat) {
        Object result = null;
        // A missing valueType is treated as "2", a literal. An unknown valueType gives null.
        if (valueType == null) {
            valueType = "2";
        }
        switch (valueType) {
            case "1":
                result = parseInputParamResult(sceneObject,value);
                break;
            case "2":
                result = parseResultValue(fieldType, value, dateFormat);
                break;
            case "3":
                // The raw value is tried first. On a miss, the part after the last underscore goes
                // through RuleNamesTool.getTargetMapKey, so "t_42" retries with
                // getTargetMapKey("42"). Without an underscore, the whole value is used.
                result = sceneObject.getTargetResult().get(value);
                if(result == null) {
                    String idxId = value.substring(value.lastIndexOf("_") + 1);
                    String targetKey = RuleNamesTool.getTargetMapKey(idxId);
                    result = sceneObject.getTargetResult().get(targetKey);
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 字段类型解析
     *
     * @param fieldType fieldType
     * @param value     value
     * @param dateFormat 时间格式
     */
    private static Object parseResultValue(String fieldType, String value, String dateFormat) {
        ParamTypeEnum typeEnum = ParamTypeEnum.getEnum(fieldType);
        Object result = null;
        switch (typeEnum) {
            case STRING:
                result = value;
                break;
            case NUMBER:
                // Every number becomes a Double, whatever its written form.
                result = Double.parseDouble(value);
                break;
            case BOOLEAN:
                result = Boolean.valueOf(value);
                break;
            case DATE:
                Date dateResult = null;
                if (HRStringUtils.isEmpty(dateFormat)) {
                    dateFormat = "yyyy-MM-dd";
                }
                try {
                    // A date that does not match the pattern is logged and yields null.
                    dateResult = HRDateTimeUtils.parseDate(value, dateFormat);
                } catch (ParseException ex) {
                    logger.error("date parse error!", ex);
                }
                result = dateResult;
                break;
            case DYNAMICOBJECT:
            case BASEDATA:
                //默认返回主键ID
                result = value;
                break;
            default:
                break;
        }
        return result;
    }

    // 解析输入参数
    private static Object parseInputParamResult(SceneObject sceneObject, String inputParamKey) {
        // SceneObjValueTool splits a dotted key into paramNum and property. A missing input
        // parameter gives null.
        if (inputParamKey.contains(".")) {
            Map<String, String> proMap = SceneObjValueTool.getPropertyByBdOrDy(inputParamKey);
            Object inputVal = sceneObject.getInputParams().get(proMap.get("paramNum"));
            if(inputVal == null){
                return null;
            }
            //得到真实的属性
            String property = proMap.get("property");
            // For a property such as "org.id", the object under "org" is read. A single object
            // gives its id, and a multi base data collection gives its ids joined by commas, e.g.
            // "1,2". Any other value falls through to reading the full property.
            if(property.endsWith(".id")){
                Object obj =  ((DynamicObject) inputVal).get(property.substring(0,property.indexOf(".")));
                if(obj instanceof DynamicObject){
                    return ((DynamicObject)obj).get("id");
                }else if(obj instanceof MulBasedataDynamicObjectCollection){
                    return Joiner.on(",").join(((MulBasedataDynamicObjectCollection)obj).stream().map(SceneObjValueTool::getMulBaseDataId).collect(Collectors.toList()));
                }
            }
            return ((DynamicObject) inputVal).get(proMap.get("property"));
        } else {
            // Plain keys are looked up directly in the input parameters.
            return sceneObject.getInputParams().get(inputParamKey);
        }
    }


    public static List<Map<String, Object>> transferFieldJson(SceneObject sceneObject, String fieldJsonStr){
        List<Map<String, Object>> fieldJsonList = Lists.newArrayListWithExpectedSize(32);
        // Expects a top-level array, reads fieldName instead of param, and takes entityType
        // straight from each item instead of from the field name.
        JSONArray jsonArray = JSON.parseArray(fieldJsonStr);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(4);

            String valueType = jsonObject.getString("valueType"),
                    fieldType = jsonObject.getString("fieldType"),
                    value = jsonObject.getString("value"),
                    dateFormat = jsonObject.getString("dateFormat"),
                    fieldName = jsonObject.getString("fieldName");

            // dynamicObject fields always end in ".id": "org" becomes "org.id", and "org.id" stays
            // as it is.
            if("dynamicObject".equals(fieldType) && !fieldName.endsWith(".id")){
                fieldName = fieldName + ".id";
            }

            fieldMap.put("entityType",jsonObject.getString("entityType"));
            fieldMap.put("field", fieldName);
            fieldMap.put("fieldType", fieldType);
            String resultVal = getResultString(sceneObject,valueType,fieldType,value,dateFormat);
            fieldMap.put("value", resultVal);

            fieldJsonList.add(fieldMap);
        }
        return fieldJsonList;
    }
}

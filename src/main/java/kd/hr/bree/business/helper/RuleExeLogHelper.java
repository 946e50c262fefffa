/*
 * Builds brm_log records for rule engine calls, either one record per single call or one summary
 * record per batch, and hands only the insert to a four-thread pool. Each public entry builds the
 * record on the caller's thread, including the scene lookup and, for successful single calls, the
 * policy lookup, and then queues a LogORM insert. Exceptions raised while building are caught and
 * logged as warnings, so callers never see them; failures inside the queued insert are not caught
 * here. Every record starts from generateEmptyDyObj, which reads the trace id from the current
 * request context, so building must stay on the request thread.
 */
package kd.hr.bree.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.bree.common.constants.ResultEnum;
import kd.hr.bree.common.constants.RuleConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 记录规则执行日志
 * !!!!!!
 * notice: 保存日志的DB操作都放到异步线程池中，保证调用逻辑不会因为保存日志耗时而阻塞；
 *  保存日志失败不会影响程序的运行；
 * !!!!!!
 */
public class RuleExeLogHelper {

    private static final String ENTITY_RULE_EXE_LOG = "brm_log";
    private static final HRBaseServiceHelper EXE_LOG_HELPER = new HRBaseServiceHelper(ENTITY_RULE_EXE_LOG);
    private static final HRBaseServiceHelper SCENE_HELPER = new HRBaseServiceHelper("brm_scene");
    private static final HRBaseServiceHelper POLICY_HELPER = new HRBaseServiceHelper("brm_policy_edit");
    private static final Log LOGGER = LogFactory.getLog(RuleExeLogHelper.class);
    private static final String INIT_DATA_SOURCE = "initdatasource";
    private static final String THREAD_POOL_NAME = "RuleExeLogHelper";
    /**
     * A single static pool shared by all callers in the process; inserts queue behind each other
     * when all four threads are busy.
     */
    private static final ExecutorService poolExecutor = ThreadPools.newExecutorService(THREAD_POOL_NAME,4);

    /**
     * 异步保存规则执行日志
     * @param responseMap 规则引擎响应
     */
    public static void saveExeLog(Map<String, Object> responseMap) {
        try {
            // The record is built before the task is submitted, so the trace id comes from the
            // caller's request context and not from a pool thread.
            DynamicObject dyObj = generateDyObjByRespMap(responseMap);
            LogORM logORM = LogORM.create();
            poolExecutor.execute(() -> logORM.insert(Collections.singletonList(dyObj)));
        } catch (Exception ex) {
            LOGGER.warn("save callRuleEngine execute log (brm_exelog) Exception! ", ex);
        }
    }

    /**
     * 通过请求报文生成「规则执行日志」-单场景
     * 不影响原有调用链，捕获、记录异常
     * 异常地方：获取DB数据场景名称、规则结果描述
     *
     * @param responseMap 规则引擎响应
     * @return 规则执行日志
     */
    @SuppressWarnings("unchecked")
    private static DynamicObject generateDyObjByRespMap(Map<String, Object> responseMap) {
        DynamicObject ruleExeLog = generateEmptyDyObj();
        // "0" marks a single-call record; batch records get "1" from buildBasicDyObjForList.
        ruleExeLog.set("isbatch","0");
        String dateStr = (String) responseMap.get("executeStartTime");
        // A missing or unparsable start time only logs an error; opdate stays unset and the rest
        // of the record is still built.
        try {
            ruleExeLog.set("opdate", HRDateTimeUtils.parseDate(dateStr));
        } catch (Exception ex) {
            LOGGER.error("parse execute start Exception:", ex);
        }
        ruleExeLog.set("execosttime",responseMap.get("executeCostTime"));
        ruleExeLog.set("responsecode",responseMap.get("responseCode"));
        ruleExeLog.set("responsedesc",responseMap.get("responseDesc"));
        String errMsg = (String) responseMap.get("errorMsg");
        // A message longer than ERR_MSG_LENGTH is cut with substring(0, ERR_MSG_LENGTH - 1),
        // keeping ERR_MSG_LENGTH - 1 characters; shorter or empty messages are stored unchanged.
        if (StringUtils.isNotEmpty(errMsg) && errMsg.length() > RuleConstants.ERR_MSG_LENGTH) {
            ruleExeLog.set("errormsg",errMsg.substring(0,RuleConstants.ERR_MSG_LENGTH - 1));
        } else {
            ruleExeLog.set("errormsg",errMsg);
        }
        QFilter numberFilter = new QFilter("number", "=", responseMap.get("sceneNumber"));
        DynamicObject sceneObj = SCENE_HELPER.queryOne("id,number,name,bizappid.id,bizappid.number,bizappid.name", new QFilter[]{numberFilter});
        // An unknown scene number leaves scenename and bizapp unset and does not stop the record.
        if (sceneObj != null) {
            ruleExeLog.set("scenename", sceneObj.getString("name"));
            ruleExeLog.set("bizapp", sceneObj.getString("bizappid.name"));
        }

        // The policy summary is built only when the response code equals the SUCCESS code; for
        // other responses policyresults stays unset.
        if (ResultEnum.SUCCESS.getCode().equals(responseMap.get("responseCode"))) {
            List<Map<String, Object>> policyResults = (List<Map<String, Object>>)
                    responseMap.getOrDefault("policyResults", new ArrayList<>());
            if (policyResults == null || policyResults.isEmpty()) {
                return ruleExeLog;
            }
            Map<Long, String> policyResultMap = new HashMap<>();
            // Later checks overwrite earlier ones for the same policy, so rosterResults wins over
            // defaultResults, which wins over ruleResults. A policy whose three lists are all
            // empty is left out. policyId must be a numeric string.
            policyResults.forEach(singlePolicy -> {
                List<Map<String, Object>> ruleResults = (List<Map<String, Object>>)
                        singlePolicy.getOrDefault("ruleResults", new ArrayList<>());
                if (ruleResults != null && !ruleResults.isEmpty()) {
                    policyResultMap.put(Long.parseLong((String) singlePolicy.get("policyId")),"ruleResults");
                }
                List<Map<String, Object>> defaultResults = (List<Map<String, Object>>)
                        singlePolicy.getOrDefault("defaultResults", new ArrayList<>());
                if (defaultResults != null && !defaultResults.isEmpty()) {
                    policyResultMap.put(Long.parseLong((String) singlePolicy.get("policyId")),"defaultResults");
                }
                List<Map<String, Object>> rosterResults = (List<Map<String, Object>>)
                        singlePolicy.getOrDefault("rosterResults", new ArrayList<>());
                if (rosterResults != null && !rosterResults.isEmpty()) {
                    policyResultMap.put(Long.parseLong((String) singlePolicy.get("policyId")),"rosterResults");
                }
            });
            // One query loads every policy, and the description follows the order of the query
            // result, not the order of the response.
            QFilter idFilter = new QFilter("id", "in", policyResultMap.keySet().toArray());
            DynamicObject[] policyListDB = POLICY_HELPER.query("id,number,name,policymode",new QFilter[]{idFilter});
            StringBuilder policyResultDesc = new StringBuilder();
            // Each policy adds "name: label; ", e.g. two policies A and B give "A: <rule label>;
            // B: <roster label>; ", with labels loaded for the current locale.
            for (DynamicObject policy : policyListDB) {
                policyResultDesc.append(policy.get("name")).append(": ");
                String resultType = policyResultMap.get(policy.getLong("id"));
                switch (resultType) {
                    case "ruleResults" :
                        policyResultDesc.append(ResManager.loadKDString("规则结果",
                                "RuleExeLogHelper_0", "hrmp-bree-business", new Object[0]))
                                .append("; ");
                        break;
                    case "defaultResults" :
                        policyResultDesc.append(ResManager.loadKDString("默认结果",
                                "RuleExeLogHelper_1", "hrmp-bree-business", new Object[0]))
                                .append("; ");
                        break;
                    case "rosterResults" :
                        policyResultDesc.append(ResManager.loadKDString("名单结果",
                                "RuleExeLogHelper_2", "hrmp-bree-business", new Object[0]))
                                .append("; ");
                        break;
                    default : break;
                }
            }
            ruleExeLog.set("policyresults",policyResultDesc.toString());
        }
        return ruleExeLog;
    }

    /**
     * 异步保存规则批量执行日志
     * @param responseList 响应List
     * @param startTime 操作时间
     * @param costTime 耗时
     */
    public static void saveExeListLog(List<Map<String, Object>> responseList, Date startTime, long costTime) {
        try {
            // The whole batch is stored as one record; the individual responses are not logged.
            DynamicObject dyObj = generateDyObjByRespList(responseList, startTime, costTime);
            LogORM logORM = LogORM.create();
            poolExecutor.execute(() -> logORM.insert(Collections.singletonList(dyObj)));
        } catch (Exception ex) {
            LOGGER.warn("save batchCallRuleEngine execute log (brm_exelog) Exception! ", ex);
        }
    }

    /**
     * 通过批量请求报文生成「规则执行日志」-批量场景
     * 当规则执行批量请求时，只记录一条批量执行日志
     * @param responseList 响应List
     * @param startTime 操作时间
     * @param costTime 耗时
     * @return 规则执行日志
     */
    private static DynamicObject generateDyObjByRespList(List<Map<String, Object>> responseList, Date startTime,
                                                         long costTime) {
        // 场景编码
        String sceneNum = (String) responseList.get(0).get("sceneNumber");
        // The scene of the first response stands for the whole batch, so the list must hold at
        // least one element.
        DynamicObject ruleExeLog = buildBasicDyObjForList(sceneNum, startTime, costTime);
        int successCount = 0;
        int sysEx = 0;
        int bizEx = 0;
        // Only the exact descriptions "success", "SystemException" and "KDBizException" are
        // counted; any other description shows up only in the total.
        for (Map<String, Object> respMap : responseList) {
            String respDesc = (String) respMap.get("responseDesc");
            switch (respDesc) {
                case "success": successCount++; break;
                case "SystemException": sysEx++; break;
                case "KDBizException": bizEx++; break;
                default: break;
            }
        }
        // 响应成功的总数、系统异常数、业务异常数
        StringBuilder batchResult = new StringBuilder();
        // The total is always written, and each zero count is omitted. For five responses with
        // three successes and two system exceptions the text is "<total> : 5 ; <success> : 3 ;
        // <system> : 2 ; ".
        batchResult.append(ResManager.loadKDString("总计", "RuleExeLogHelper_3",
                "hrmp-bree-business", new Object[0])).append(" : ")
                .append(responseList.size()).append(" ; ");
        if (successCount > 0) {
            batchResult.append(ResManager.loadKDString("成功执行", "RuleExeLogHelper_4",
                    "hrmp-bree-business", new Object[0])).append(" : ")
                    .append(successCount).append(" ; ");
        }
        if (sysEx > 0) {
            batchResult.append(ResManager.loadKDString("系统异常", "RuleExeLogHelper_5",
                    "hrmp-bree-business", new Object[0])).append(" : ")
                    .append(sysEx).append(" ; ");
        }
        if (bizEx > 0) {
            batchResult.append(ResManager.loadKDString("业务异常", "RuleExeLogHelper_6",
                    "hrmp-bree-business", new Object[0])).append(" : ")
                    .append(bizEx).append(" ; ");
        }
        ruleExeLog.set("batchresult", batchResult.toString());
        return ruleExeLog;
    }

    /**
     * 记录批量执行请求缺少参数异常记录
     * @param sceneNumber 场景
     * @param responseList 响应List
     * @param startTime 操作时间
     * @param costTime 耗时
     */
    public static void saveParamsEmptyListLog(String sceneNumber, List<Map<String, Object>> responseList,
                                              Date startTime, long costTime) {
        try {
            // Used when a batch is rejected for missing parameters: batchresult holds the first
            // response's errorMsg instead of the counts.
            DynamicObject ruleExeLog = buildBasicDyObjForList(sceneNumber, startTime, costTime);
            ruleExeLog.set("batchresult", responseList.get(0).get("errorMsg"));
            LogORM logORM = LogORM.create();
            poolExecutor.execute(() -> logORM.insert(Collections.singletonList(ruleExeLog)));
        } catch (Exception ex) {
            LOGGER.warn("save batchCallRuleEngine execute log (brm_exelog) Exception! ", ex);
        }
    }

    private static DynamicObject generateEmptyDyObj() {
        // Every record, single or batch, starts here.
        DynamicObject ruleExeLog = EXE_LOG_HELPER.generateEmptyDynamicObject();
        // 设置trace_id，能够表追踪处理链及关联的业务表数据
        ruleExeLog.set("traceid",RequestContext.get().getTraceId());
        return ruleExeLog;
    }

    /**
     * Shared base for batch records: it marks the record as a batch with "1" and takes the
     * operation time and cost from the caller instead of from a response. The scene lookup is
     * skipped for an empty number, and the scene fields are left unset when no scene matches.
     */
    private static DynamicObject buildBasicDyObjForList(String sceneNumber, Date startTime, long costTime) {
        DynamicObject ruleExeLog = generateEmptyDyObj();
        ruleExeLog.set("isbatch","1");
        ruleExeLog.set("opdate",startTime);
        ruleExeLog.set("execosttime",costTime);
        if (StringUtils.isNotEmpty(sceneNumber)) {
            QFilter numberFilter = new QFilter("number", "=", sceneNumber);
            DynamicObject sceneObj = SCENE_HELPER.queryOne(
                    "id,number,name,bizappid.id,bizappid.number,bizappid.name",
                    new QFilter[]{numberFilter});
            if (sceneObj != null) {
                ruleExeLog.set("scenename", sceneObj.getString("name"));
                ruleExeLog.set("bizapp", sceneObj.getString("bizappid.name"));
            }
        }
        return ruleExeLog;
    }
}

/*
 * Checks that RuleExeLogHelper writes one brm_log record per call, single or batch. Each record is
 * found by the trace id of a fresh request context made just before the call. The seeded scene S1
 * and the policies 11 to 13, named PA, PB and PC, supply the scene, app and policy names the
 * records must show. Each check first waits up to twenty seconds for its record to appear.
 */
package kd.hr.bree.business.helper;

import static kd.hr.bree.business.RuleTestData.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.hr.bree.common.constants.ResultEnum;
import kd.hr.bree.common.constants.RuleConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RuleExeLogHelperTest {

    @BeforeAll
    static void seed() {
        // The app is set on the scene as bizappid, and the record's bizapp is the app's name.
        DynamicObject app = new DynamicObject("bos_devportal_bizapp");
        app.set("name", "Salary app");
        DynamicObject scene = new DynamicObject("brm_scene");
        scene.set("number", "S1");
        scene.set("name", "Salary scene");
        scene.set("bizappid", app);
        LogORM.create().insert(List.of(scene, row("brm_policy_edit", 11L, "PA"),
                row("brm_policy_edit", 12L, "PB"), row("brm_policy_edit", 13L, "PC")));
    }

    @Test
    void saveExeLogWritesOneRecordWithSceneAndPolicyResults() throws Exception {
        String traceId = RequestContextCreator.createForPreheat("t1", "1001").getTraceId();
        Map<String, Object> resp = response("2024-05-06 07:08:09", ResultEnum.SUCCESS.getCode(), "S1");
        // This is five characters over the limit; the stored text is cut to ERR_MSG_LENGTH minus
        // one, which is 1999 characters.
        resp.put("errorMsg", "e".repeat(RuleConstants.ERR_MSG_LENGTH + 5));
        // Each policy shows by name with one kind: 11 has rule results, 12 has roster results
        // besides rule results and shows as a roster result, and 13 shows as a default result
        // since its rule list is empty.
        resp.put("policyResults", List.of(
                Map.of("policyId", "11", "ruleResults", List.of(Map.of())),
                Map.of("policyId", "12", "ruleResults", List.of(Map.of()), "rosterResults", List.of(Map.of())),
                Map.of("policyId", "13", "defaultResults", List.of(Map.of()), "ruleResults", List.of())));
        RuleExeLogHelper.saveExeLog(resp);

        DynamicObject log = awaitLog(traceId);
        assertEquals("0", log.get("isbatch"));
        // The start text is parsed to a date, and the cost comes from executeCostTime.
        assertEquals(HRDateTimeUtils.parseDate("2024-05-06 07:08:09"), log.get("opdate"));
        assertEquals(15L, log.get("execosttime"));
        assertEquals("200", log.get("responsecode"));
        assertEquals("success", log.get("responsedesc"));
        assertEquals(RuleConstants.ERR_MSG_LENGTH - 1, log.getString("errormsg").length());
        assertEquals("Salary scene", log.get("scenename"));
        assertEquals("Salary app", log.get("bizapp"));
        assertEquals("PA: 规则结果; PB: 名单结果; PC: 默认结果; ", log.get("policyresults"));
    }

    @Test
    void badStartTimeUnknownSceneAndFailureStillSaveTheRecord() {
        String traceId = RequestContextCreator.createForPreheat("t1", "1001").getTraceId();
        // 2024/05/06 does not fit the date pattern, NOPE matches no scene, and 602 is not the
        // success code.
        Map<String, Object> resp = response("2024/05/06", ResultEnum.INIT_ING.getCode(), "NOPE");
        resp.put("errorMsg", "busy");
        resp.put("policyResults", List.of(Map.of("policyId", "11", "ruleResults", List.of(Map.of()))));
        RuleExeLogHelper.saveExeLog(resp);

        DynamicObject log = awaitLog(traceId);
        assertEquals("602", log.get("responsecode"));
        assertEquals("busy", log.get("errormsg"));
        assertNull(log.get("opdate"));
        assertNull(log.get("scenename"));
        assertNull(log.get("bizapp"));
        // Policy results stay empty on a failed response even though one was given.
        assertNull(log.get("policyresults"));
    }

    @Test
    void batchRecordsCountResponsesOrKeepTheFirstErrorMessage() {
        String traceId = RequestContextCreator.createForPreheat("t1", "1001").getTraceId();
        Date start = new Date(1_700_000_000_000L);
        // Only the first response carries a scene number, and the record takes its scene from it;
        // responseDesc decides each count, so the first counts as a success because its code is
        // 200.
        List<Map<String, Object>> responses = List.of(response(null, "200", "S1"),
                desc("SystemException"), desc("KDBizException"), desc("success"), desc("other"));
        RuleExeLogHelper.saveExeListLog(responses, start, 42L);

        DynamicObject log = awaitLog(traceId);
        assertEquals("1", log.get("isbatch"));
        assertEquals(start, log.get("opdate"));
        assertEquals(42L, log.get("execosttime"));
        assertEquals("Salary scene", log.get("scenename"));
        // The total is 5, with success 2, system 1 and business 1; other is counted only in the
        // total.
        assertEquals("总计 : 5 ; 成功执行 : 2 ; 系统异常 : 1 ; 业务异常 : 1 ; ", log.get("batchresult"));

        traceId = RequestContextCreator.createForPreheat("t1", "1001").getTraceId();
        RuleExeLogHelper.saveExeListLog(List.of(desc("success")), start, 1L);
        // Kinds with no responses are left out of the text.
        assertEquals("总计 : 1 ; 成功执行 : 1 ; ", awaitLog(traceId).get("batchresult"));

        traceId = RequestContextCreator.createForPreheat("t1", "1001").getTraceId();
        Map<String, Object> empty = desc("KDBizException");
        empty.put("errorMsg", "params empty");
        // Here the scene number is passed in directly, and the batch result holds the error
        // message instead of counts.
        RuleExeLogHelper.saveParamsEmptyListLog("S1", List.of(empty, desc("success")), start, 3L);
        log = awaitLog(traceId);
        assertEquals("1", log.get("isbatch"));
        assertEquals("Salary scene", log.get("scenename"));
        assertEquals("params empty", log.get("batchresult"));
    }

    private static DynamicObject row(String entity, long id, String name) {
        DynamicObject row = new DynamicObject(entity);
        row.set("id", id);
        row.set("name", name);
        return row;
    }

    private static Map<String, Object> desc(String responseDesc) {
        Map<String, Object> resp = new HashMap<>();
        resp.put("responseDesc", responseDesc);
        return resp;
    }

    private static Map<String, Object> response(String start, String code, String sceneNumber) {
        // responseDesc is success for the success code and KDBizException for any other code; the
        // cost is always 15.
        Map<String, Object> resp = desc(ResultEnum.SUCCESS.getCode().equals(code) ? "success" : "KDBizException");
        resp.put("executeStartTime", start);
        resp.put("executeCostTime", 15L);
        resp.put("responseCode", code);
        resp.put("sceneNumber", sceneNumber);
        return resp;
    }

    /**
     * Polls until the record exists, then reads it again to return it.
     */
    private static DynamicObject awaitLog(String traceId) {
        QFilter[] byTrace = {new QFilter("traceid", "=", traceId)};
        HRBaseServiceHelper logs = new HRBaseServiceHelper("brm_log");
        await(() -> logs.queryOne("*", byTrace) != null);
        return logs.queryOne("*", byTrace);
    }
}

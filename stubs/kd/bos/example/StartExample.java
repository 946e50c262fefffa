/*
 * Plays the host's part, and no more, to try the module from the command line: it sets the
 * accounts, loads a sample account (sample.sql beside this class: the kbase key "salary" and three
 * rules of policy 1) under a preheat context, starts the engine as the host's AppStarter would,
 * fires a scene built from name=value arguments and prints the matched rules and the per-policy
 * results. With -DserializedKbase=true the engine runs in serialized mode; a new in-memory database
 * has no serialized kbase yet, so it retries getKieSession while the key is serialized.
 */
package kd.bos.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.context.RequestContextCreator;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.hr.bree.business.helper.RuleServiceHelper;
import kd.hr.bree.business.rule.RulesExecutorFactory;
import kd.hr.bree.business.rule.RulesServiceInit;
import kd.hr.bree.business.tool.KBaseSerializerTool;
import kd.hr.bree.common.constants.ResultEnum;
import kd.hr.bree.common.model.PolicyCache;
import kd.hr.bree.common.model.SceneObject;

public class StartExample {

    private static final String TENANT = "demo";

    private static final String ACCOUNT = "1001";

    private static final String KEY = "salary";

    public static void main(String[] args) throws InterruptedException {
        // Before the first logger is made: only warnings and errors, unless set otherwise.
        System.getProperties().putIfAbsent("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        System.setProperty("kd.accounts", TENANT + ":" + ACCOUNT);
        RequestContextCreator.createForPreheat(TENANT, ACCOUNT);
        DB.execute(new DBRoute("hr"), "RUNSCRIPT FROM 'classpath:/kd/bos/example/sample.sql'", new Object[0]);

        new RulesServiceInit().start();
        if (KBaseSerializerTool.isSerializedKBase()) {
            waitForSerializedKBase();
        }

        SceneObject scene = new SceneObject();
        for (String arg : args) {
            String[] nameValue = arg.split("=", 2);
            scene.getInputParams().put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
        }
        RulesExecutorFactory.get().executeStateFul(KEY, scene);

        System.out.println("executor: " + RulesExecutorFactory.get().getClass().getSimpleName());
        System.out.println("input: " + JSON.toJSONString(new TreeMap<>(scene.getInputParams())));
        System.out.println("matched results:");
        for (Map.Entry<String, String> matched : new TreeMap<>(scene.getMatchedResults()).entrySet()) {
            System.out.println("  " + matched.getKey() + " -> " + matched.getValue());
        }
        System.out.println("getSceneResultJson:");
        System.out.println(JSON.toJSONString(RuleServiceHelper.getSceneResultJson(scene, policies()),
                SerializerFeature.PrettyFormat, SerializerFeature.MapSortField).replace("\t", "  "));
    }

    /**
     * The policy of the sample rules, as the host's policy cache holds it.
     */
    private static Set<PolicyCache> policies() {
        PolicyCache policy = new PolicyCache();
        policy.setPolicyId(1L);
        policy.setPolicyNumber("P001");
        policy.setMode("FullMatch");
        return Set.of(policy);
    }

    /**
     * Serialized mode: start() serializes the key in the background; getKieSession loads it once
     * its data is there and throws INIT_ING until then. Up to 30 tries, one second apart.
     */
    private static void waitForSerializedKBase() throws InterruptedException {
        for (int tries = 1; ; tries++) {
            try {
                RulesExecutorFactory.get().getKieSession(KEY).dispose();
                return;
            } catch (KDBizException e) {
                if (tries == 30 || !ResultEnum.INIT_ING.getCode().equals(e.getErrorCode().getCode())) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }
}

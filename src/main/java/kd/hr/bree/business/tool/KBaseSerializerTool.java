/*
 * Builds Drools knowledge bases for scene keys from rules read from the database, Java-serializes
 * each KieBase to a Base64 string and saves the strings through RuleExecInitHelper; stringToObject
 * turns such a string back into a KieBase. Work starts from serialize on a background task. The
 * no-argument form walks every account of the current environment, while the keyed form clears
 * stored data for the given keys and rebuilds only those. A preheat request context is set for
 * each account before its database reads. Each build uses one temporary KieContainer that is
 * disposed at the end.
 */
package kd.hr.bree.business.tool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.hr.bree.business.helper.RuleServiceHelper;
import kd.hr.bree.business.rule.KDKieModuleModel;
import kd.hr.bree.business.rule.RuleExecInitHelper;
import kd.hr.bree.common.tool.RuleNamesTool;
import kd.hr.hbp.common.util.HRStringUtils;

import org.drools.compiler.kie.builder.impl.mvn.KInternalKieContainer;
import org.drools.compiler.kie.builder.impl.mvn.KieBuilderImpl;
import org.drools.compiler.kie.builder.impl.mvn.KieContainerImpl;
import org.drools.compiler.kie.builder.impl.mvn.KieFileSystemImpl;
import org.drools.compiler.kie.builder.impl.mvn.KieModuleKieProject;
import org.drools.compiler.kie.builder.impl.mvn.KieProject;
import org.kie.api.KieBase;
import org.kie.api.builder.Message;
import org.kie.api.builder.mvn.KieBuilder;
import org.kie.api.builder.mvn.KieFileSystem;
import org.kie.api.io.Resource;

/**
 * KBase序列化Tool
 */
public class KBaseSerializerTool {

    private static final Log LOGGER = LogFactory.getLog(KBaseSerializerTool.class);

    /**
     *
     * @return 是否需要序列化
     */
    public static boolean isSerializedKBase(){
        List<Account> accountList = AccountUtils.getAllAccountsOfCurrentEnv();
        // Serialization is on when there are more than 10 accounts, or when the serializedKbase
        // system property is exactly "true"; exactly 10 accounts leaves it off.
        return accountList.size() > 10 || "true".equals(System.getProperty("serializedKbase"));
    }

    public static String objectToString(KieBase obj) {
        try {
            try(ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos)){
                oos.writeObject(obj);
                byte[] bytes = baos.toByteArray();
                return Base64.getEncoder().encodeToString(bytes);
            }
        } catch (Exception ex) {
            LOGGER.error("Serialized KBase error:", ex);
            // A KieBase that cannot be written gives null instead of an exception, and callers
            // store that null as it is.
            return null;
        }
    }

    public static KieBase stringToObject(String base64Str) {
        // Decoding is outside the try, so malformed Base64 throws IllegalArgumentException to the
        // caller; stream or class errors are logged and give null.
        byte[] bytes = Base64.getDecoder().decode(base64Str);
        try {
            try(ByteArrayInputStream bais = new ByteArrayInputStream(bytes)){
                try(ObjectInputStream ois = new ObjectInputStream(bais)){
                    return (KieBase) ois.readObject();
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Deserialized KBase error:", ex);
            return null;
        }
    }

    public static void serialize(){
        ThreadPools.executeOnce("serialize_" + RequestContext.get().getTraceId(),
                () -> serializedKBase()
        );
    }

    public static void serialize(String tenantId, String accountId, Set<String> simpleKeySet){
        // A null or empty key set returns before any task is started.
        if(CollectionUtils.isEmpty(simpleKeySet)){
            return;
        }
        ThreadPools.executeOnce("serialize_" + RequestContext.get().getTraceId(),
                () -> {
                    RequestContextCreator.createForPreheat(tenantId,accountId);
                    // Clearing runs before the rebuild, so the stored data for these keys is
                    // cleared even if the build below fails.
                    RuleExecInitHelper.setSerializedDataNull(simpleKeySet);
                    serializedKBase(tenantId, accountId, simpleKeySet);
                }
        );
    }

    /**
     * 在当前环境的所有账套中序列化知识库信息
     */
    private static void serializedKBase() {
        // A copy is kept because serializedConfig replaces the thread's request context for each
        // account; the copy is put back after the last account.
        RequestContext ctx = RequestContext.copy(RequestContext.get());
        List<Account> accountList = AccountUtils.getAllAccountsOfCurrentEnv();
        for(Account account : accountList){
            // The current tenant and account are skipped here and handled last.
            if(HRStringUtils.equals(ctx.getTenantId(),account.getTenantId())
                    && ctx.getAccountId().equals(account.getAccountId())){
                continue;
            }
            serializedConfig(account.getTenantId(), account.getAccountId());
        }
        //最后处理当前请求上下文的租户账套
        if (HRStringUtils.isNotEmpty(ctx.getTenantId())) {
            serializedConfig(ctx.getTenantId(), ctx.getAccountId());
            // Restores the saved context that the preheat contexts overwrote. If the tenant id is
            // empty, the last processed account's context stays in place.
            RequestContext.set(ctx);
        }
    }

    private static void serializedConfig(String tenantId, String accountId) {
        // The key query takes no tenant or account arguments, so the preheat context set here
        // decides which account it reads. A failure is logged, so the other accounts still run.
        try {
            RequestContextCreator.createForPreheat(tenantId,accountId);
            Set<String> simpleKeySet = RuleExecInitHelper.getNeedSerializeSimpleKeyFromDB();
            serializedKBase(tenantId, accountId, simpleKeySet);
        } catch (Exception ex) {
            LOGGER.error("serializedConfig error, tenantId: " + tenantId + ", accountId: " + accountId, ex);
        }
    }

    @SuppressWarnings("resource")
    private static void serializedKBase(String tenantId, String accountId, Set<String> simpleKeySet){
        LOGGER.info("serializedKBase:{}", simpleKeySet);
        long startTime = System.currentTimeMillis();
        KDKieModuleModel kieModuleModel = new KDKieModuleModel();
        // One kmodule declares a KBase for every key, whether or not any rules are found for it.
        String kBaseXML = RuleExecInitHelper.buildKBase(simpleKeySet);
        kieModuleModel.addKbase(kBaseXML);
        List<Map<String, String>> ruleList = RuleExecInitHelper.getRuleListFromDB(tenantId, accountId);
        // All rules of the account are loaded once and grouped by KBase name, so the loop below
        // looks them up through RuleNamesTool.getKBaseName.
        Map<String, List<Map<String, String>>> allRules = RuleExecInitHelper.classifySceneProcess(simpleKeySet,ruleList);
        long queryDbTime = System.currentTimeMillis();
        LOGGER.info("queryDbCost:{}", queryDbTime - startTime);

        KieFileSystem kieFileSystem = new KieFileSystemImpl().writeKModuleXML(kieModuleModel.toXML());

        for(String simpleKey : simpleKeySet){
            String kBaseName = RuleNamesTool.getKBaseName(simpleKey);
            List<Map<String, String>> tempRuleList = allRules.get(kBaseName);
            if(CollectionUtils.isNotEmpty(tempRuleList)){
                Resource resource = RuleServiceHelper.getRuleResourceByMap(tempRuleList);
                // The path comes from the first rule in each group: packagename a.b and kbasekey k
                // give src/main/resources/a/b/k.drl. Keys with no rules get no file.
                kieFileSystem.write("src/main/resources/"
                        + tempRuleList.get(0).get("packagename").replace('.', '/')
                        + "/"
                        + tempRuleList.get(0).get("kbasekey") + ".drl", resource);
            }
        }
        KieBuilder kieBuilder = new KieBuilderImpl(kieFileSystem).buildAll();
        // Build errors are only logged. The container is still created and the KBases are still
        // serialized.
        if (kieBuilder.getResults().hasMessages(Message.Level.ERROR)) {
            LOGGER.error("Drools_rules_Build_Errors:\n" + kieBuilder.getResults());
        }

        KieProject kProject = new KieModuleKieProject(kieBuilder.getKieModule());
        // A random UUID gives each run its own container id.
        KInternalKieContainer kieContainer = new KieContainerImpl(UUID.randomUUID().toString(), kProject);

        long initContainerTime = System.currentTimeMillis();
        LOGGER.info("initContainerCost:{}", initContainerTime - queryDbTime);
        List<Object[]> params = new ArrayList<>(simpleKeySet.size());
        for(String simpleKey : simpleKeySet){
            KieBase kieBase =  kieContainer.getKieBase(RuleNamesTool.getKBaseName(simpleKey));
            // objectToString may return null, and that null is still saved for the key.
            String base64KieModule = objectToString(kieBase);
            params.add(new Object[]{base64KieModule, simpleKey});
        }
        long serializerTime = System.currentTimeMillis();
        LOGGER.info("serializerCost:{}", serializerTime - initContainerTime);
        // Save failures are logged and swallowed, so the timing log and container disposal still
        // run.
        if(CollectionUtils.isNotEmpty(params)){
            try {
                RuleExecInitHelper.saveSerializedDataFromDB(params);
            } catch (Exception ex) {
                LOGGER.error("saveSerializedDataFromDB error:", ex);
            }
        }
        long saveDbTime = System.currentTimeMillis();
        LOGGER.info("saveSerializedDataCost:{}", saveDbTime - serializerTime);

        // Releases the temporary container once every KieBase has been serialized and the save has
        // been attempted.
        kieContainer.dispose();

    }
}

/*
 * Keeps one process-wide Drools container that holds a knowledge base per tenant, account and
 * simple key, filled from serialized bases read from the database instead of from a Maven build.
 * initAll builds the container and loads every account, and unloadAccInitAll adds accounts to the
 * existing container; each account is marked in the load map or the failure map. updateRules,
 * updateTargets and removeRules change a base's packages at runtime under that base's write lock,
 * while executeStateFul fires rules under its read lock. When the engine or the current account is
 * not ready, getKieSession starts a background initialization and throws a result-coded exception
 * instead of waiting. Every initialization ends with dispose, which empties the transient maps,
 * the queue and the locks.
 */
package kd.hr.bree.business.rule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.xdb.exception.XdbException;
import kd.hr.bree.business.helper.RuleDBHelper;
import kd.hr.bree.business.helper.RuleServiceHelper;
import kd.hr.bree.business.tool.KBaseSerializerTool;
import kd.hr.bree.business.tool.ResultErrorTool;
import kd.hr.bree.common.constants.InitStateEnum;
import kd.hr.bree.common.constants.ResultEnum;
import kd.hr.bree.common.model.SceneObject;
import kd.hr.bree.common.tool.RuleNamesTool;
import kd.hr.hbp.common.util.HRStringUtils;

import org.drools.compiler.builder.impl.mvn.KnowledgeBuilderImpl;
import org.drools.compiler.kie.builder.impl.mvn.KInternalKieContainer;
import org.drools.compiler.kie.builder.impl.mvn.KieBuilderImpl;
import org.drools.compiler.kie.builder.impl.mvn.KieContainerImpl;
import org.drools.compiler.kie.builder.impl.mvn.KieFileSystemImpl;
import org.drools.compiler.kie.builder.impl.mvn.KieModuleKieProject;
import org.drools.compiler.kie.builder.impl.mvn.KieProject;
import org.drools.compiler.kproject.models.KieModuleModelImpl;
import org.drools.core.RuleBaseConfiguration;
import org.drools.core.impl.InternalKnowledgeBase;
import org.kie.api.KieBase;
import org.kie.api.KieBaseConfiguration;
import org.kie.api.builder.Message;
import org.kie.api.builder.model.KieBaseModel;
import org.kie.api.builder.model.KieModuleModel;
import org.kie.api.builder.model.KieSessionModel;
import org.kie.api.builder.mvn.KieBuilder;
import org.kie.api.builder.mvn.KieFileSystem;
import org.kie.api.conf.EqualityBehaviorOption;
import org.kie.api.conf.EventProcessingOption;
import org.kie.api.io.Resource;
import org.kie.api.io.ResourceType;
import org.kie.api.runtime.KieSession;
import org.kie.api.runtime.conf.ClockTypeOption;
import org.kie.api.runtime.rule.FactHandle;
import org.kie.internal.builder.mvn.KnowledgeBuilderFactory;
import org.kie.internal.conf.MaxThreadsOption;

/**
 * 规则引擎执行器
 * 特点：
 * 不使用Maven构建KieContainer，
 * kbase从序列化数据加载，规则支持运行时增量更新（compileAndAddRuntimeRules）。
 */
public class RulesExecutorNoMaven2 implements IRulesExecutor {
    private static final Log logger = LogFactory.getLog(RulesExecutorNoMaven2.class);

    /**
     * 规则容器
     */
    private static volatile KInternalKieContainer kieContainer = null;

    /**
     * 快速构建 Module模型
     */
    private static KieModuleModel kieModuleModel = new KieModuleModelImpl();

    /**
     * Only its size is logged at the end of an initialization, and dispose empties it.
     */
    private static final Map<String, List<Map<String, String>>> ALLRULES = Maps.newConcurrentMap();

    /**
     * 已加载配置的kBase名称
     */
    private static final Set<String> KBASENAMELIST = Sets.newConcurrentHashSet();

    /**
     * 租户、帐套、状态
     */
    private static final Map<String, InitStateEnum> INIT_FAIL_STATE_MAP = Maps.newConcurrentMap();

    /**
     * 租户、帐套、状态
     */
    private static final Map<String, InitStateEnum> INIT_LOAD_ACC_MAP = Maps.newConcurrentMap();

    /**
     * KBASE 初始化队列
     */
    private static final BlockingQueue<String> KBASE_QUEUE = new LinkedBlockingDeque<>(200);

    /**
     * 初始化kbase记录集合
     */
    private static final Map<String, Boolean> INIT_KBASE_MAP = Maps.newConcurrentMap();

    /**
     * 每个 kbaseName 对应的读写锁缓存
     * 规则运行时更新（写锁） / 规则执行（读锁）
     */
    private static final Map<String, ReadWriteLock> KBASE_LOCKS = Maps.newConcurrentMap();

    /**
     * 获取对应KBase的读写锁，不存在则创建
     */
    private static ReadWriteLock getKBaseLock(String kBaseName) {
        // computeIfAbsent on the concurrent map creates at most one lock per name, so readers and
        // writers of the same kbase name always meet on the same lock object until dispose clears
        // the map.
        return KBASE_LOCKS.computeIfAbsent(kBaseName, k -> new ReentrantReadWriteLock());
    }

    /**
     * Collects the kbase names that had no serialized data during addKBase(list); it is logged
     * before the no-argument serialize call, which empties it.
     */
    private static final List<String> SERIALIZER_QUEUE = new ArrayList<>();

    /**
     * 当前初始化状态
     */
    protected static volatile InitStateEnum initState = InitStateEnum.NON;
    /**
     * 上次 检查初始化时间
     */
    private static long lastCheckInitTime = 0L;

    /**
     * This is the system property name read in addKBase(list); it caps how many serialized bases
     * are deserialized eagerly.
     */
    private static String SERIALIZER_KBASE_KEY = "kbaseSize";
    /**
     * Default for that property when it is unset, parsed with Integer.parseInt, so the cap is 100.
     */
    private static String SERIALIZER_KBASE_SIZE = "100";

    private static RulesExecutorNoMaven2 instance;

    /**
     * 构造方法私有化
     */
    private RulesExecutorNoMaven2() {
    }

    /**
     * 获得类的唯一实例，双重检查加锁
     */
    public static RulesExecutorNoMaven2 getInstance() {
        // Double-checked creation: the unsynchronized test skips the lock once the instance
        // exists, and the second test inside the lock stops two threads that both saw null from
        // each creating one.
        if (instance == null) {
            synchronized (RulesExecutorNoMaven2.class) {
                if (instance == null) {
                    instance = new RulesExecutorNoMaven2();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化也加锁，并且如果初始化完整、成功，init就不执行。
     */
    @Override
    public synchronized void init() {
        // checkInited is true when initialization is still needed: no container, or state NON or
        // FAILURE. Because init is synchronized, a second caller blocks until the first finishes,
        // then sees COMPLETE and does nothing; after a FAILURE it runs initAll again.
        if (checkInited()) {
            // init只作为初始化入口，具体初始化逻辑交给initAll
            initAll();
        }
    }

    /**
     * kieContainer未初始化 / 初始化失败 返回true
     */
    private static boolean checkInited() {
        // Returns true when the engine needs initializing, not when it is initialized. A RUNNING
        // state returns false here, so callers also use checkInitNotCompleted to catch an
        // initialization in progress.
        return kieContainer == null || InitStateEnum.NON == initState || InitStateEnum.FAILURE == initState;
    }

    /**
     * 检查当前帐套是否已失败
     * kieContainer已经初始化过，当前租户却在初始化失败集合中标识未初始化
     */
    private static boolean checkCurrentAccountFail() {
        // This only flags the current account after a completed global initialization. It needs a
        // request context, since the account key is built from it, and only an explicit FAILURE
        // entry counts; an absent entry returns false.
        return InitStateEnum.COMPLETE == initState
                && RequestContext.get() != null
                && InitStateEnum.FAILURE == INIT_FAIL_STATE_MAP.get(RuleExecInitHelper.getAccountMapKey());
    }

    /**
     * kieContainer未初始化 / 初始化中 返回true
     */
    private static boolean checkInitNotCompleted() {
        // Also true while state is RUNNING or FAILURE, so the update and remove methods refuse to
        // work until a full or partial initialization has finished.
        return kieContainer == null || InitStateEnum.COMPLETE != initState;
    }

    /**
     * 加载已部署租户帐套
     */
    private static List<String[]> loadAllConfig() {
        // Each element is a two-slot array after loadConfig: slot 0 holds the kbase name and slot
        // 1 holds the serialized base, which may be empty.
        List<String[]> kbaseList = new ArrayList<>(100);
        // 注意 当前上下文应该要维持
        RequestContext ctx = RequestContext.copy(RequestContext.get());
        // 根据部署的环境 初始化租户、帐套数据，当前租户帐套放在最后面初始化。
        List<Account> accountList = AccountUtils.getAllAccountsOfCurrentEnv();
        // The current account is skipped here and loaded last, because loadConfig switches the
        // thread's request context with createForPreheat. The copy taken above is restored
        // afterwards, so the caller keeps its own tenant and account.
        Iterator<Account> iterator = accountList.iterator();
        while (iterator.hasNext()) {
            Account account = iterator.next();
            if (HRStringUtils.equals(ctx.getTenantId(), account.getTenantId()) &&
                    ctx.getAccountId().equals(account.getAccountId())) {
                continue;
            }
            kbaseList.addAll(loadConfig(account.getTenantId(), account.getAccountId()));
        }
        // With no tenant in the saved context, the current account is not loaded and the context
        // is not restored.
        if (HRStringUtils.isNotEmpty(ctx.getTenantId())) {
            kbaseList.addAll(loadConfig(ctx.getTenantId(), ctx.getAccountId()));
            // 重新设置上下文
            RequestContext.set(ctx);
        }
        return kbaseList;
    }

    /**
     * 初始化容器
     */
    public static void initAll() {
        // Steps run in order: mark RUNNING, build an empty module and a fresh container, read
        // every account's kbase rows, then deserialize them into that container. Any exception
        // leaves FAILURE, and dispose always runs.
        long startTime = System.currentTimeMillis();
        try {
            // While RUNNING, executeStateFul returns without firing and getKieSession goes through
            // processInitingNotCompleted instead of starting another initialization.
            initState = InitStateEnum.RUNNING;
            // The module holds only the XML from KDKieModuleModel. Bases are added later by name,
            // so a build error here means the module XML itself failed, and the exception thrown
            // below turns it into FAILURE.
            KieFileSystem kfs = new KieFileSystemImpl()
                    .writeKModuleXML(new KDKieModuleModel().toXML());
            KieBuilder kb = new KieBuilderImpl(kfs).buildAll();
            if (kb.getResults().hasMessages(Message.Level.ERROR)) {
                throw new KDBizException("Drools_rules_Build_Errors:\n" + kb.getResults());
            }
            KieProject kProject = new KieModuleKieProject(kb.getKieModule());
            // A new container with a random id replaces the old one, so every base must be added
            // again by the following steps.
            kieContainer = new KieContainerImpl(UUID.randomUUID().toString(), kProject);
            long kieContainerTime =  System.currentTimeMillis();
            logger.info("======ruleEngineExe: kieContainerCost:{}",(kieContainerTime - startTime));
            //2.加载各帐套的kbase配置信息
            List<String[]> kbaseList =  loadAllConfig();
            long queryDbTime =  System.currentTimeMillis();
            logger.info("======ruleEngineExe: queryDbCost:{}",(queryDbTime - kieContainerTime));
            //3.载入规则
            addKBase(kbaseList);
            long addKBaseTime =  System.currentTimeMillis();
            logger.info("======ruleEngineExe: addKBaseCost:{}",(addKBaseTime - queryDbTime));
            // Accounts whose loadConfig succeeded were marked RUNNING; replaceAll promotes them
            // all to COMPLETE. Failed accounts stay only in INIT_FAIL_STATE_MAP and are caught
            // later by checkCurrentAccountFail.
            initState = InitStateEnum.COMPLETE;
            INIT_LOAD_ACC_MAP.replaceAll((key, value) -> InitStateEnum.COMPLETE);
        } catch (Exception e) {
            // Any exception, including one from the module build, leaves FAILURE, so the next init
            // or getKieSession call retries the whole initialization.
            initState = InitStateEnum.FAILURE;
            logger.error("======ruleEngineExe: init2_Error======", e);
        } finally {
            long endTime =  System.currentTimeMillis();
            logger.info("======ruleEngineExe: init2_end_success! loadKBaseSize: {},cost:{}====== ",ALLRULES.size(),(endTime-startTime));
            // Runs on success and on failure, so the queue, the INIT_KBASE_MAP entries and the
            // per-name locks never outlive one initialization.
            dispose();
        }
    }

    /**
     * 加载租户、帐套、状态完整加载
     */
    private static List<String[]> loadConfig(String tenantId, String accountId) {
        List<String[]> kBaseList = new ArrayList<>();
        try {
            // Switches the thread's request context to this account, so the following DB query
            // reads this account's rows. The stream's peek rewrites slot 0 of each row in place,
            // from simple key to kbase name. Failures are caught per account, so one bad account
            // yields an empty list and a FAILURE entry keyed by tenantId + accountId (for example
            // "t1" + "a2" gives "t1a2") while the others still load.
            RequestContextCreator.createForPreheat(tenantId, accountId);
            //1.查询合并规则简单key记录
            List<String[]> simpleKeyList = RuleExecInitHelper.getSimpleKeyDataFromDB();
            // 改造成kbaseName
            kBaseList = simpleKeyList
                    .stream()
                    .peek(obj -> obj[0] = RuleNamesTool.getKBaseName(tenantId, accountId, obj[0]))
                    .collect(Collectors.toList());
            // 记录kbase名称
            KBASENAMELIST.addAll(kBaseList.stream().map(obj -> obj[0]).collect(Collectors.toList()));
            // 加载成功标记running
            INIT_LOAD_ACC_MAP.put(tenantId + accountId, InitStateEnum.RUNNING);
            // 同时，删除该帐套失败记录
            INIT_FAIL_STATE_MAP.remove(tenantId + accountId);
        } catch (XdbException xdbExc) {
            // XdbException is logged by its toString only, without a stack trace; other exceptions
            // below log the full trace.
            logger.error("======ruleEngineExe: loadConfig_Error!tenantId:{},accountId:{},XdbException.toString():{}======", tenantId, accountId, xdbExc.toString());
            // 失败记录
            INIT_FAIL_STATE_MAP.put(tenantId + accountId, InitStateEnum.FAILURE);
        }catch (Exception e) {
            // Both catch branches record the same failure key, so the failure map never says which
            // kind of error occurred.
            logger.error("======ruleEngineExe: loadConfig_Error!tenantId:{},accountId:{}======", tenantId, accountId, e);
            // 失败记录
            INIT_FAIL_STATE_MAP.put(tenantId + accountId, InitStateEnum.FAILURE);
        }
        return kBaseList;
    }

    /**
     * 帐套规则引擎初始化
     */
    public synchronized static void unloadAccInitAll(List<Account> accList) {
        // 已完成初始化则不再处理
        if (InitStateEnum.COMPLETE == initState) {
            // Returns immediately once COMPLETE, so callers that schedule it first set RUNNING,
            // which lets this check pass.
            return;
        }
        // Adds accounts to the existing container without rebuilding it, so kieContainer must
        // already be set; addKBaseBasic calls it directly.
        long startTime = System.currentTimeMillis();
        logger.info("======ruleEngineExe: 1_unloadAccInitAll_start!======");
        try {
            // The maps are passed in, but callers always pass the static load and failure maps, so
            // the bookkeeping matches loadConfig.
            unloadAccLoadAllConfig(accList, INIT_LOAD_ACC_MAP, INIT_FAIL_STATE_MAP);
            // COMPLETE is set even when every account failed, because each account's exceptions
            // are caught inside unloadAccLoadConfig; per-account failures show only in
            // INIT_FAIL_STATE_MAP.
            initState = InitStateEnum.COMPLETE;
            INIT_LOAD_ACC_MAP.replaceAll((key, value) -> InitStateEnum.COMPLETE);
        } catch (Exception e) {
            initState = InitStateEnum.FAILURE;
            logger.error("======ruleEngineExe: initContainer_in_unloadAccInitAll_Error======", e);
        } finally {
            long endTime =  System.currentTimeMillis();
            logger.info("======ruleEngineExe: 4_unloadAccInitAll_end_success! kBaseSize: {},kBaseNameList: {},cost:{}====== "
                    ,ALLRULES.size(), KBASENAMELIST.size(),(endTime-startTime));
            dispose();
        }
    }

    /**
     * 加载已部署租户帐套
     */
    private static void unloadAccLoadAllConfig(List<Account> accList, Map<String, InitStateEnum> initLoadAccMap, Map<String, InitStateEnum> initFailStateMap) {
        // 初始化传入的租户、帐套数据，当前租户帐套放在最后面初始化。
        RequestContext ctx = RequestContext.copy(RequestContext.get());
        // Unlike loadAllConfig, the current account is loaded only if it is in accList and both of
        // its ids are non-empty; otherwise the context is not restored here.
        boolean containCur = false;
        Iterator<Account> iterator = accList.iterator();
        while (iterator.hasNext()) {
            Account account = iterator.next();
            if (HRStringUtils.equals(ctx.getTenantId(), account.getTenantId()) &&
                    ctx.getAccountId().equals(account.getAccountId())) {
                containCur = true;
                continue;
            }
            unloadAccLoadConfig(account.getTenantId(), account.getAccountId(), initLoadAccMap, initFailStateMap);
        }
        if (HRStringUtils.isNotEmpty(ctx.getTenantId())
                && HRStringUtils.isNotEmpty(ctx.getAccountId()) && containCur) {
            unloadAccLoadConfig(ctx.getTenantId(), ctx.getAccountId(), initLoadAccMap, initFailStateMap);
            // 重新设置上下文
            RequestContext.set(ctx);
        }
    }

    /**
     * 加载租户、帐套、状态完整加载
     */
    private static void unloadAccLoadConfig(String tenantId, String accountId, Map<String, InitStateEnum> initLoadAccMap, Map<String, InitStateEnum> initFailStateMap) {
        // Same success and failure bookkeeping as loadConfig, but the bases go straight into the
        // container instead of being returned.
        try {
            RequestContextCreator.createForPreheat(tenantId, accountId);
            //2.查询合并规则记录
            unloadAccLoadConfigFromDb(tenantId, accountId);
            // 加载成功标记running
            initLoadAccMap.put(tenantId + accountId, InitStateEnum.RUNNING);
            // 同时，删除该帐套失败记录
            initFailStateMap.remove(tenantId + accountId);
        } catch (XdbException xdbExc) {
            logger.error("======ruleEngineExe: loadConfig_Error!tenantId:{},accountId:{},XdbException.toString():{}======", tenantId, accountId, xdbExc.toString());
            // 失败记录
            initFailStateMap.put(tenantId + accountId, InitStateEnum.FAILURE);
        }catch (Exception e) {
            logger.error("======ruleEngineExe: loadConfig_Error!tenantId:{},accountId:{}======", tenantId, accountId, e);
            // 失败记录
            initFailStateMap.put(tenantId + accountId, InitStateEnum.FAILURE);
        }
    }

    /**
     * 帐套账套数据加载
     *
     * @param tenantId  租户
     * @param accountId 帐套
     */
    private static void unloadAccLoadConfigFromDb(String tenantId, String accountId) {
        // First registers a base and session model for each distinct simple key, then adds the
        // serialized bases by kbase name. For example, rows with keys k1, k1 and k2 register two
        // models, and three rows go to addKBase.
        long startTime = System.currentTimeMillis();
        logger.info("ruleEngineExe: 2.1_unloadAccLoadDataFromDb_start!TenantId:{},AccountId:{}",tenantId,accountId);
        List<String[]> simpleKeyList = RuleExecInitHelper.getSimpleKeyDataFromDB();
        // 获取不重复的simpleKey集合
        Set<String> simpleKeySet = simpleKeyList.stream().map(obj -> obj[0]).collect(Collectors.toSet());
        // Uses the simple keys before the peek below rewrites slot 0 to kbase names; the Set drops
        // duplicate keys so each base model is added once.
        simpleKeySet.forEach(simpleKey -> addKBaseBasic(tenantId, accountId, simpleKey));
        logger.info("ruleEngineExe: 2.2_unloadAccLoadDataFromDb_finish_addKBaseBatch_cost: {},AccountId: {}",System.currentTimeMillis()-startTime,accountId);
        List<String[]> kBaseList = simpleKeyList
                .stream()
                .peek(obj -> obj[0] = RuleNamesTool.getKBaseName(tenantId, accountId, obj[0]))
                .collect(Collectors.toList());
        addKBase(kBaseList);
    }

    /**
     * 清空资源
     */
    private static void dispose() {
        // Resetting kieModuleModel discards the base and session models created during this run.
        // KBASENAMELIST and the state maps are left as they are.
        ALLRULES.clear();
        kieModuleModel = new KieModuleModelImpl();
        KBASE_QUEUE.clear();
        INIT_KBASE_MAP.clear();
        // After this, getKBaseLock creates a new lock for a name on its next call.
        KBASE_LOCKS.clear();
    }

    /**
     * 获取{@link InternalKnowledgeBase}
     *
     * @param tenantId  租户
     * @param accountId 帐套
     * @param simpleKey key-mid
     * @return {@link InternalKnowledgeBase}
     */
    private static InternalKnowledgeBase getKieBase(String tenantId, String accountId, String simpleKey) {
        // Each lookup builds a new configuration allowing up to 64 threads. Callers treat a null
        // result as "base not in the container".
        KieBaseConfiguration config = new RuleBaseConfiguration();
        config.setOption(MaxThreadsOption.get(64));
        String kBaseName = RuleNamesTool.getKBaseName(tenantId, accountId, simpleKey);
        return (InternalKnowledgeBase) kieContainer.getKieBase(kBaseName, config);
    }

    /**
     * On a miss, the serialized base is loaded and the lookup is tried once more. loadKBase builds
     * the name from simpleKey and the request context, while the lookups use tenantId and
     * accountId, so both must name the same account. If no serialized data exists, loadKBase only
     * starts serialization, and this still returns null.
     */
    private static InternalKnowledgeBase getAndLoadKBase(String tenantId, String accountId, String simpleKey){
        InternalKnowledgeBase knowledgeBase = getKieBase(tenantId, accountId, simpleKey);
        if (null == knowledgeBase) {
            loadKBase(simpleKey);
            knowledgeBase = getKieBase(tenantId, accountId, simpleKey);
        }
        return knowledgeBase;
    }

    /**
     * 从数据库加载规则，编译后增量更新到对应的kieBase
     *
     * @param simpleKey       key-mid
     * @param ruleDesignIdList 规则 设计id
     * @return int type
     */
    @Override
    public int updateRules(String tenantId, String accountId, String simpleKey, List<Long> ruleDesignIdList) {
        // -1 means the engine was not COMPLETE and nothing was applied; 0 from
        // compileAndAddRuntimeRules means the base or the rules could not be found.
        if (checkInitNotCompleted()) {
            logger.warn("执行引擎未初始化，无需动态更新规则，updateRules未执行。 tenantId:{}, accountId:{},simpleKey:{},ruleDesignIdList:{} ", tenantId, accountId, simpleKey, ruleDesignIdList);
            return -1;
        }

        return compileAndAddRuntimeRules(tenantId, accountId, simpleKey, ruleDesignIdList);
    }

    /**
     * 从数据库加载多个指标的规则更新
     *
     * @param tenantId  租户
     * @param accountId 帐套
     * @param targetMap key: returnSimpleKey value: 规则设计id集合
     */
    @Override
    public int updateTargets(String tenantId, String accountId, Map<String, List<Long>> targetMap) {
        if (checkInitNotCompleted()) {
            logger.warn("执行引擎未初始化，无需动态更新指标，updateTargets。tenantId: {},accountId: {}", tenantId,accountId);
            return -1;
        }
        // The total is the number of DRL rows fetched across all simple keys. A compile error on
        // one key throws and stops the loop, so keys already processed keep their new packages.
        int ruleSize = 0;
        for (Map.Entry<String, List<Long>> entry : targetMap.entrySet()) {
            String simpleKey = entry.getKey();
            List<Long> ruleDesignIdList = entry.getValue();
            // 用知识包重新编译
            ruleSize += compileAndAddRuntimeRules(tenantId, accountId, simpleKey, ruleDesignIdList);
        }
        return ruleSize;
    }


    /**
     * 用已有知识库，重新创建知识包；用于规则、指标的运行时更新
     *
     * @param simpleKey       key-mid
     * @param ruleDesignIdList 规则id
     * @return int drl size
     */
    private static int compileAndAddRuntimeRules(String tenantId, String accountId, String simpleKey, List<Long> ruleDesignIdList) {
        // Compilation happens outside the lock; only addPackages is done under the kbase's write
        // lock, so running sessions are blocked for the shortest time.
        logger.info("2_start compileAndAddRuntimeRules for updateRules or updateTargets, tenantId: {},simpleKey: {},ruleDesignIdList: {}",tenantId,simpleKey,ruleDesignIdList);
        long step1 = System.currentTimeMillis();
        InternalKnowledgeBase knowledgeBase = getAndLoadKBase(tenantId, accountId, simpleKey);
        if (null == knowledgeBase) {
            logger.info("compileAndAddRuntimeRules_loadKbase_failed,simpleKey:{},ruleDesignIdList:{}",simpleKey, ruleDesignIdList);
            return 0;
        }
        // A builder created from the existing base compiles the new DRL against that base's
        // packages, so the result can be added back to it.
        KnowledgeBuilderImpl knowledgeBuilder = (KnowledgeBuilderImpl) KnowledgeBuilderFactory.newKnowledgeBuilder(knowledgeBase);
        // When fewer rows than requested ids come back, it re-queries up to 10 more times, 100 ms
        // apart (about one second at most). If rows are still missing it goes on with what it has;
        // for example, 3 ids and 2 rows after the last retry compile 2 rules and return 2.
        DynamicObjectCollection rules = RuleDBHelper.getDrlRules(simpleKey, ruleDesignIdList);
        // 查询到的规则数少于请求数时，最多重试10次
        for (int i = 0; i < 10 && rules.size() < ruleDesignIdList.size(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the retries and stays set for the caller.
                logger.info("update_rules_sleep");
                Thread.currentThread().interrupt();
                break;
            }
            rules = RuleDBHelper.getDrlRules(simpleKey, ruleDesignIdList);
            logger.info("rules: {}",rules.size());
        }
        // Zero rows after the retries ends with 0 and leaves the base unchanged.
        if (rules.isEmpty()) {
            //所有的规则都没获取到，直接结束
            logger.info("rules is null, update error!");
            return 0;
        }
        // The flag from notContainOtherRule is passed as is to decide how the resource is built
        // from the rows.
        boolean containRules = RuleDBHelper.notContainOtherRule(simpleKey, ruleDesignIdList);
        Resource resource = RuleServiceHelper.getRuleResourceByCollection(rules, containRules);
        //编译规则
        knowledgeBuilder.add(resource, ResourceType.DRL);
        logger.info("build compileAndAddRuntimeRules for updateRules or updateTargets,simpleKey:{},ruleDesignIdList:{},build cost:{}",simpleKey,ruleDesignIdList,System.currentTimeMillis()-step1);
        // Throwing before the lock is taken leaves the base exactly as it was when the DRL has
        // errors.
        if (knowledgeBuilder.hasErrors()) {
            throw new KDBizException(String.format("update_rules[%s] Exception!\r\n%s", Arrays.toString(ruleDesignIdList.toArray()), knowledgeBuilder.getErrors().toString()));
        }
       //请求写锁
        String kBaseName = RuleNamesTool.getKBaseName(tenantId, accountId, simpleKey);
        // Holding the write lock means no executeStateFul call on this kbase name is firing rules
        // while packages are replaced.
        ReadWriteLock rwLock = getKBaseLock(kBaseName);
        Lock writeLock = rwLock.writeLock();
        writeLock.lock();
        try {
            knowledgeBase.addPackages(knowledgeBuilder.getKnowledgePackages());
        } finally {
            //释放写锁，让其他读锁可以继续
            writeLock.unlock();
        }
        logger.info("end compileAndAddRuntimeRules for updateRules or updateTargets, tenantId: {},simpleKey: {},ruleDesignIdList: {},total cost: {}",
                tenantId, simpleKey, ruleDesignIdList, (System.currentTimeMillis() - step1));
        // Returns the number of rows fetched, not a count of compiled rules.
        return rules.size();
    }

    /**
     * 添加KBase核心处理方法
     */
    private static KieBase addKBaseBasic(String tenantId, String accountId, String simpleKey) {
        // All three names come from tenant, account and simple key. The models are created in the
        // shared kieModuleModel, so they last until dispose replaces it.
        String kBaseName = RuleNamesTool.getKBaseName(tenantId, accountId, simpleKey);
        String kSessionName = RuleNamesTool.getKSessionName(tenantId, accountId, simpleKey);
        String packageName = RuleNamesTool.getPackageDefaultName(tenantId, accountId, simpleKey);
        KieBaseModel kieBaseModel = createKieBaseModel(kBaseName, packageName);
        KieSessionModel kieSessionModel = createKieSessionModel(kSessionName, kieBaseModel);
        return kieContainer.addAndReplaceKieBase(kBaseName, kieBaseModel, kieSessionModel);
    }

    /**
     * 为指定 租户-帐套 添加规则库
     *
     * @param simpleKey 业务key
     */
    @Override
    public void addKBase(String tenantId, String accountId, String simpleKey) {
        long startTime = System.currentTimeMillis();
        // Registers the base, then compiles an empty rule resource for its default package and
        // adds it, so the package exists before any runtime update. No kbase lock is taken here.
        InternalKnowledgeBase kieBase = (InternalKnowledgeBase) addKBaseBasic(tenantId, accountId, simpleKey);
        String packageName = RuleNamesTool.getPackageDefaultName(tenantId, accountId, simpleKey);
        KnowledgeBuilderImpl knowledgeBuilder = (KnowledgeBuilderImpl) KnowledgeBuilderFactory.newKnowledgeBuilder(kieBase);
        Resource resource = RuleServiceHelper.getEmptyRuleResource(packageName, simpleKey);
        knowledgeBuilder.add(resource, ResourceType.DRL);
        kieBase.addPackages(knowledgeBuilder.getKnowledgePackages());
        logger.info("addKBase finished, tenantId: {}, accountId: {},simpleKey: {},cost: {} ", tenantId, accountId, simpleKey, System.currentTimeMillis() - startTime);
    }

    /**
     * 为指定 租户-帐套 Batch 批量添加规则库
     *
     * @param simpleKeys simpleKey
     */
    @Override
    public void addKBaseBatch(String tenantId, String accountId, List<String> simpleKeys) {
        // Each key is added independently; an exception on one key stops the keys after it.
        simpleKeys.forEach(simpleKey -> this.addKBase(tenantId, accountId, simpleKey));
    }

    private static KieBaseModel createKieBaseModel(String kBaseName, String packageName) {
        // EQUALITY makes facts that are equal by equals() count as the same fact. CLOUD mode
        // processes facts without event-time semantics.
        return kieModuleModel.newKieBaseModel(kBaseName)
                .setEqualsBehavior(EqualityBehaviorOption.EQUALITY)
                //此处用cloud模式
                .setEventProcessingMode(EventProcessingOption.CLOUD)
                .addPackage(packageName);
    }

    private static KieSessionModel createKieSessionModel(String kSessionName, KieBaseModel kieBaseModel) {
        // Sessions are stateful and use the real system clock.
        return kieBaseModel.newKieSessionModel(kSessionName)
                .setType(KieSessionModel.KieSessionType.STATEFUL)
                .setClockType(ClockTypeOption.get("realtime"));
    }

    /**
     * 根据规则 设计id，删除 KBase in KieContainer 中的 规则
     *
     * @param isTarget      是否为指标
     * @param designIdMap key: returnSimpleKey; value: ruleDesignIdList
     */
    @Override
    public List<Long> removeRules(String tenantId, String accountId, boolean isTarget, Map<String, List<Long>> designIdMap) {
        // The returned list holds ids that could not be removed. It is empty when there is nothing
        // to do and also when the engine is not COMPLETE, in which case nothing was removed.
        List<Long> failIdList = Lists.newArrayListWithExpectedSize(16);

        if (designIdMap == null || designIdMap.isEmpty()) {
            return failIdList;
        }

        if (checkInitNotCompleted()) {
            return failIdList;
        }
        long startTime = System.currentTimeMillis();
        for (Map.Entry<String, List<Long>> entry : designIdMap.entrySet()) {
            try {
                String simpleKey = entry.getKey();
                // A base that cannot be found or loaded is skipped and its ids are not reported as
                // failed.
                InternalKnowledgeBase knowledgeBase = getAndLoadKBase(tenantId, accountId, simpleKey);
                if (null == knowledgeBase) {
                    logger.info("removeRules_loadKBase_failed,simpleKey:{}", simpleKey);
                    continue;
                }
                String packageName = RuleNamesTool.getPackageDefaultName(tenantId, accountId, simpleKey);
                //请求写锁
                String kBaseName = RuleNamesTool.getKBaseName(tenantId, accountId, simpleKey);
                // The write lock keeps sessions on this kbase name from firing while rules are
                // removed.
                ReadWriteLock rwLock = getKBaseLock(kBaseName);
                Lock writeLock = rwLock.writeLock();
                writeLock.lock();
                try {
                    // A target id removes two rules: its DRL name with "_target" appended and the
                    // same name with "_target_else" appended. A plain rule id removes just its DRL
                    // name.
                    if (isTarget) {
                        entry.getValue().forEach(designId -> {
                            String targetPrefix = RuleNamesTool.getRuleDrlName(tenantId, accountId, designId.toString());
                            knowledgeBase.removeRule(packageName, targetPrefix + "_target");
                            // 同时移除对应的 _target_else 规则
                            knowledgeBase.removeRule(packageName, targetPrefix + "_target_else");
                        });
                    } else {
                        entry.getValue().forEach(designId ->
                                knowledgeBase.removeRule(packageName, RuleNamesTool.getRuleDrlName(tenantId, accountId, designId.toString()))
                        );
                    }
                } finally {
                    //释放写锁，让其他读锁可以继续
                    writeLock.unlock();
                }
            } catch (Exception e) {
                // A failure marks every id of this simple key as failed, including ids removed
                // before the exception, and the loop goes on with the next key.
                logger.error("=======remove_rule======", e);
                // 这一批规则没有删除成功
                failIdList.addAll(entry.getValue());
            }
        }

        logger.info("removeRules in runtime finished, tenantId: {}, accountId :{},isTarget: {}, designIdList: {},failIdList: {},cost:{} ",
                tenantId, accountId, isTarget, designIdMap, failIdList, System.currentTimeMillis() - startTime);
        return failIdList;
    }

    @Override
    public void executeStateFul(String simpleKey, SceneObject sceneObject) {
        // Initialization runs synchronously on the caller's thread here, unlike in getKieSession,
        // and one that fails gives INIT_NON_FAILURE. While another initialization is RUNNING, the
        // call returns without firing any rules.
        if (checkInited()) {
            logger.info("ruleEngineExe_init_start...");
            init();
            if (checkInited()) {
                throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_NON_FAILURE);
            }
        } else if (checkInitNotCompleted()) {
            return;
        }
        // Names come from simpleKey and the current request context, so this executes against the
        // caller's tenant and account.
        String kBaseName = RuleNamesTool.getKBaseName(simpleKey);
        // 请求kBase读锁
        ReadWriteLock rwLock = getKBaseLock(kBaseName);
        Lock readLock = rwLock.readLock();
        // Many executions can hold the read lock together, but they wait for an update or removal
        // holding the write lock on the same name.
        readLock.lock();
        KieSession kieSession = null;
        try {
            String kSessionName = RuleNamesTool.getKSessionName(simpleKey);
            kieSession = kieContainer.newKieSession(kSessionName);
            // No kbase for this key in the container: never loaded, or its account failed.
            if (kieSession == null) {
                throw ResultErrorTool.buildKDBizException(ResultEnum.EXE_SESSION_NULL);
            }
            // Two passes over one fact: target rules fire first when there are targets to match,
            // then ruleType changes to "rule" and update makes the engine re-evaluate the fact
            // before the second fireAllRules.
            FactHandle factHandle = kieSession.insert(sceneObject);
            if (!sceneObject.getToMatchTargetRule().isEmpty()) {
                sceneObject.setRuleType("targetRule");
                kieSession.fireAllRules();
            }
            sceneObject.setRuleType("rule");
            kieSession.update(factHandle, sceneObject);
            kieSession.fireAllRules();
            // The fact is deleted and the session disposed, also when a rule throws, so each call
            // starts from an empty session.
            kieSession.delete(factHandle);
        } finally {
            if (kieSession != null) {
                kieSession.dispose();
            }
            // 注意：释放锁必须在 finally 代码块中
            readLock.unlock();
        }
    }

    @Override
    public KieSession getKieSession(String simpleKey) {
        // Starts initialization on a pool thread and throws INIT_NON_FAILURE at once, so the
        // caller retries later instead of blocking.
        if (checkInited()) {
            logger.info("ruleEngineExe: init_start_in_getKieSession, simpleKey:{}, ...", simpleKey);
            ThreadPools.executeOnce("ruleEngineExe_init_getKieSession", this::init);
            throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_NON_FAILURE);
        }

        // Reached with a container present while state is not COMPLETE (for example RUNNING).
        // processInitingNotCompleted either returns a session or throws a queue status.
        if (checkInitNotCompleted()) {
            return processInitingNotCompleted(simpleKey);
        }

        // A global initialization completed but this account's load failed; only this account is
        // reloaded in the background, and the caller gets EXE_ACCOUNT_FAIL.
        if (checkCurrentAccountFail()) {
            // 此处只刷新当前账套的规则。
            logger.warn("ruleEngineExe: init_start_curAccount");
            checkCurAccountNeedInit();
            throw ResultErrorTool.buildKDBizException(ResultEnum.EXE_ACCOUNT_FAIL);
        }

        long time = System.currentTimeMillis();
        // A null session means the base is not in the container.
        KieSession kieSession = kieContainer.newKieSession(RuleNamesTool.getKSessionName(simpleKey));
        if (kieSession == null) {
            // A name seen during loadConfig is loaded on demand from its serialized data; INIT_ING
            // is thrown if it is still absent, for example when only serialization was started.
            // Unknown names go to processKieSessionEmpty, which always throws.
            if (isLoadKBase(simpleKey)) {
                loadKBase(simpleKey);
                logger.info("loadKBase_cost:{}",System.currentTimeMillis() - time);
                kieSession = kieContainer.newKieSession(RuleNamesTool.getKSessionName(simpleKey));
                if (null == kieSession) {
                    throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_ING);
                }
            } else {
                // 如果当前帐套未初始化，则直接 触发帐套初始化
                processKieSessionEmpty(simpleKey);
            }
        }
        logger.info("getKieSession_cost:{}",System.currentTimeMillis() - time);
        return kieSession;
    }

    /**
     * Always ends in an exception. It covers three cases: no account loaded yet means a full
     * initialization; all accounts loaded means a missing session; otherwise the not-yet-loaded
     * accounts are initialized.
     */
    private void processKieSessionEmpty(String simpleKey) {
        if (INIT_LOAD_ACC_MAP.isEmpty()) {
            // 如果已加载账套为空，执行全部初始化
            logger.info("ruleEngineExe: init_start_all_account_in_processKieSessionEmpty, simpleKey:{}, ...", simpleKey);
            // Resetting to NON makes checkInited true, so the scheduled init really runs initAll.
            initState = InitStateEnum.NON;
            // 全部初始化
            ThreadPools.executeOnce("ruleEngineExe_init_all_processKieSessionEmpty_" + RequestContext.get().getTraceId(), this::init);
            throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_NON_FAILURE);
        }
        // Accounts missing from the load map are the ones still to be loaded.
        List<Account> unloadAcc = RuleExecInitHelper.getUnloadAccount(INIT_LOAD_ACC_MAP);
        if (unloadAcc.isEmpty()) {
            // Every account is loaded and the session still does not exist, so the simple key has
            // no base at all.
            throw new KDBizException(ResultErrorTool.buildErrorCode(ResultEnum.EXE_SESSION_NULL));
        }

        // Skips scheduling when an initialization is already RUNNING. RUNNING is set before
        // scheduling, both to block repeats and so that unloadAccInitAll does not return early.
        if (initState != InitStateEnum.RUNNING) {
            logger.info("ruleEngineExe: init_start_unload_account_in_processKieSessionEmpty, simpleKey:{}, ...", simpleKey);
            // 部分初始化
            initState = InitStateEnum.RUNNING;
            ThreadPools.executeOnce("ruleEngineExe_init_unload_processKieSessionEmpty_" + RequestContext.get().getTraceId(), () -> {
                // 初始化未加载的帐套
                unloadAccInitAll(unloadAcc);
            });
        }
        throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_NON_FAILURE);
    }

    /**
     * kieContainer初始化中
     */
    private static KieSession processInitingNotCompleted(String simpleKey) {
        // Checks run in order: an account already COMPLETE gets a session, then a base marked done
        // gets a session, a base marked in progress throws INIT_ING, a name already queued throws
        // INIT_IN_QUEUE, a newly queued name throws INIT_JUMP_QUEUE, and a full queue throws
        // INIT_FULL_QUEUE.
        String accKey = RuleExecInitHelper.getAccountMapKey();
        if (InitStateEnum.COMPLETE == INIT_LOAD_ACC_MAP.get(accKey)) {
            // 如果当前账套已加载完成，不需要等待全部加载，直接拿数据
            return kieContainer.newKieSession(RuleNamesTool.getKSessionName(simpleKey));
        }
        String kBaseName = RuleNamesTool.getKBaseName(simpleKey);
        if (Boolean.TRUE.equals(INIT_KBASE_MAP.get(kBaseName))) {
            return kieContainer.newKieSession(RuleNamesTool.getKSessionName(simpleKey));
        }

        if (Boolean.FALSE.equals(INIT_KBASE_MAP.get(kBaseName))) {
            throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_ING);
        }

        // Queued names are drained by addKBase(list) during initialization, after the eager batch,
        // so a waiting caller's base is loaded even past the kbaseSize cap.
        if (KBASE_QUEUE.contains(kBaseName)) {
            throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_IN_QUEUE);
        }
        // 加入初始化队列，队列已满则抛出队列已满
        if (KBASE_QUEUE.offer(kBaseName)) {
            // The queue holds 200 names. With 200 already queued, offer returns false and the code
            // falls through to INIT_FULL_QUEUE.
            throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_JUMP_QUEUE);
        }
        throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_FULL_QUEUE);
    }

    /**
     * 判断是否有帐套 应该重新初始化（更新）规则
     */
    @Override
    public void checkAccountNeedInit() {
        // No new load starts while any initialization is RUNNING.
        if (initState == InitStateEnum.RUNNING) {
            return;
        }
        // 获取未加载账套 列表
        List<Account> unloadAcc = RuleExecInitHelper.getUnloadAccount(INIT_LOAD_ACC_MAP);
        if (!unloadAcc.isEmpty()) {
            logger.info("ruleEngineExe: init_start_unload_account_in_checkNeedInit, ...");
            initState = InitStateEnum.RUNNING;
            // RUNNING is set before the task is scheduled, so unloadAccInitAll passes its COMPLETE
            // check, and a second call does not schedule again.
            ThreadPools.executeOnce("ruleEngineExe_init_unload_checkNeedInit_" + RequestContext.get().getTraceId(), () -> {
                // 初始化未加载的帐套
                unloadAccInitAll(unloadAcc);
            });
        } else {
            logger.info("ruleEngineExe: do not need init in checkNeedInit, unloadAcc.size():{}, initState:{}",unloadAcc.size(),initState);
        }
    }

    /**
     * 判断当前 帐套 是否 应该重新初始化（更新）规则
     * 只初始化当前帐套
     */
    public static void checkCurAccountNeedInit() {
        // Same guard as checkAccountNeedInit, but only the current request's account is reloaded.
        if (initState == InitStateEnum.RUNNING) {
            return;
        }
        // 获取当前账套 列表
        List<Account> curAccount = RuleExecInitHelper.getCurAccount();
        if (!curAccount.isEmpty()) {
            logger.info("ruleEngineExe: init_start_curAccount_in_checkNeedInit, ...");
            initState = InitStateEnum.RUNNING;
            ThreadPools.executeOnce("ruleEngineExe_init_curAccount_checkNeedInit_" + RequestContext.get().getTraceId(), () -> {
                // 初始化当前帐套
                unloadAccInitAll(curAccount);
            });
        } else {
            logger.info("ruleEngineExe: do not need init in checkNeedInit, initState:{}", initState);
        }
    }

    @Override
    public InitStateEnum getInitState() {
        return initState;
    }

    /**
     * Only stored and returned here; no code in this class reads it to make a decision.
     */
    @Override
    public long getLastCheckInitTime() {
        return lastCheckInitTime;
    }

    @Override
    public void setLastCheckInitTime(long lastCheckInitTime) {
        RulesExecutorNoMaven2.lastCheckInitTime = lastCheckInitTime;
    }

    private static boolean isLoadKBase(String simpleKey) {
        // The set is not cleared by dispose, so names from earlier initializations also count.
        return KBASENAMELIST.contains(RuleNamesTool.getKBaseName(simpleKey));
    }

    private static void loadKBase(String simpleKey) {
        // With serialized data, the base is deserialized into the container by name. Without it,
        // serialization for this key is requested for the context's tenant and account, and
        // nothing is added during this call.
        String kbaseName = RuleNamesTool.getKBaseName(simpleKey);
        String serializedData = RuleExecInitHelper.getSerializedDataFromDB(simpleKey);
        if (!StringUtil.isEmpty(serializedData)) {
            //反序列化kbase
            addKBase(kbaseName, serializedData);
        } else {
            KBaseSerializerTool.serialize(RequestContext.get().getTenantId(),
                    RequestContext.get().getAccountId(), new HashSet(Collections.singletonList(simpleKey)));
        }
    }

    private static void addKBase(List<String[]> kbaseList) {
        // Rows with an empty slot 1 are only recorded for serialization. The rest are indexed by
        // name so that queued names can be found during the drain below.
        Map<String, String> kbaseMap = new HashMap<>();
        for (String[] kbase : kbaseList) {
            if (StringUtil.isEmpty(kbase[1])) {
                SERIALIZER_QUEUE.add(kbase[0]);
            } else {
                kbaseMap.put(kbase[0], kbase[1]);
            }
        }

        // A non-numeric property value throws NumberFormatException. Inside initAll that is caught
        // and turns into FAILURE.
        int kbaseSize = Integer.parseInt(System.getProperty(SERIALIZER_KBASE_KEY, SERIALIZER_KBASE_SIZE));
        //反序列化kbase 保持初始化顺序
        int j = 0;
        // j counts only rows that have data, so empty rows do not use up the cap. For example,
        // with a cap of 100 and 250 serialized rows, the first 100 in list order load here.
        for (int i = 0; i < kbaseList.size() && j < kbaseSize; i++) {
            String serializedKBase = kbaseList.get(i)[1];
            if (!StringUtil.isEmpty(serializedKBase)) {
                logger.info("addKBase:{}", kbaseList.get(i)[0]);
                addNotNullKBase(kbaseList.get(i)[0], serializedKBase);
                j++;
            }
        }


        // Names queued by waiting callers are loaded here even past the cap; names with no
        // serialized data in this list are dropped from the queue without loading.
        while (!KBASE_QUEUE.isEmpty()) {
            String kbaseName = KBASE_QUEUE.poll();
            //从map中获取已序列化的知识库
            String serializedKBase = kbaseMap.get(kbaseName);
            if (!StringUtil.isEmpty(serializedKBase)) {
                addKBase(kbaseName, serializedKBase);
            }
        }
        //序列化所有未序列化的kbase
        if (!SERIALIZER_QUEUE.isEmpty()) {
            // The pending names are logged, then the no-argument serialize is called.
            logger.info("serializer_kbase:{}", SERIALIZER_QUEUE);
            KBaseSerializerTool.serialize();
            SERIALIZER_QUEUE.clear();
        }
    }

    private static void addNotNullKBase(String kbaseName, String serializedKBase) {
        //反序列化kbase
        InternalKnowledgeBase knowledgeBase = (InternalKnowledgeBase) KBaseSerializerTool.stringToObject(serializedKBase);
        // A deserialized base with no packages is not added, leaving whatever the container
        // already had under that name; a null result still goes on to the container call.
        if (null != knowledgeBase && knowledgeBase.getPackagesMap().isEmpty()) {
            return;
        }
        kieContainer.addAndReplaceKieBaseNoSessionModel(kbaseName, knowledgeBase);
    }

    private static void addKBase(String kbaseName, String serializedKBase) {
        //反序列化kbase
        InternalKnowledgeBase knowledgeBase = (InternalKnowledgeBase) KBaseSerializerTool.stringToObject(serializedKBase);
        // No empty-package check here, so on-demand and queued loads always replace the base
        // stored under that name.
        kieContainer.addAndReplaceKieBaseNoSessionModel(kbaseName, knowledgeBase);
    }

    @Override
    public KieBase getKBase(String kbaseName) {
        // Needs a built container; kieContainer is null until initAll first runs.
        return  kieContainer.getKieBase(kbaseName);
    }

}

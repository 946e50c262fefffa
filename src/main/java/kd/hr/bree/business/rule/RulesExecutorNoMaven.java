package kd.hr.bree.business.rule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.xdb.exception.XdbException;
import kd.hr.bree.business.helper.RuleDBHelper;
import kd.hr.bree.business.helper.RuleServiceHelper;
import kd.hr.bree.business.tool.ResultErrorTool;
import kd.hr.bree.business.tool.ThreadPoolTool;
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
 * @description: 执行引擎
 **/
public class RulesExecutorNoMaven implements IRulesExecutor {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(RulesExecutorNoMaven.class);

    /**
     * 全局的KieContainer 管理对象(volatile保证有序性,可见性)
     */
    private static volatile KInternalKieContainer kieContainer = null;

    /**
     * 全局配置文件对象kmodule.xml对象
     */
    private static KieModuleModel kieModuleModel = new KieModuleModelImpl();

    //这里改为自己构造的类，防止启动kSession
    private static KDKieModuleModel kDkieModuleModel = new KDKieModuleModel();

    /**
     * 所有构建的规则存这里
     * ＜key.kBaseName, value.List[Map]>
     */
    private static final Map<String, List<Map<String, String>>> ALLRULES = Maps.newConcurrentMap();

    /**
     * kieBase 名称存这里
     */
    private static final List<String> KBASENAMELIST = new LinkedList<>();

    /*初始化失败的 ＜租户＋账套，对应状态＞*/
    private static final Map<String, InitStateEnum> INIT_FAIL_STATE_MAP = Maps.newConcurrentMap();

    //单账套时的KEY
    private static final String FKBASEKEY = "fkbasekey";

    /*初始化完状态 ＜租户＋账套，执行引擎初始化状态＞ */
    private static final Map<String, InitStateEnum> INIT_LOAD_ACC_MAP = Maps.newConcurrentMap();

    /* 存放待初始化的kBase FIFO*/
    private static final BlockingQueue<String> KBASE_QUEUE = new LinkedBlockingDeque<>(200);

    /*存放kBase状态，true：已初始化，false：初始化中*/
    private static final Map<String, Boolean> INIT_KBASE_MAP = Maps.newConcurrentMap();

    /**
     * One read-write lock per kbase name. executeStateFul holds the read side while a session
     * fires, and rule add or remove holds the write side, so packages never change during a
     * firing. dispose clears this map, and the next getKBaseLock call then creates a fresh lock
     * for that name.
     */
    private static final Map<String, ReadWriteLock> KBASE_LOCKS = Maps.newConcurrentMap();
    /**
     * Used as the size argument for the initRule thread pool, and logged with the totals.
     */
    private static final int PROCESSOR_NUM = 4;
    /**
     * Seconds for each awaitTermination wait in shutdownPoolExecutorInException. There are two
     * waits, so shutdown can take up to 20 seconds in total, which is the figure in its log
     * message.
     */
    private static final long SHUT_DOWN_MAX_TIME = 10L;
    /**
     * Checked against ALLRULES.size(), which counts grouped kbase entries, and against the row
     * count of a single account's rule list.
     */
    private static final long MAX_RULE = 20000L;

    /**
     * computeIfAbsent on the concurrent map hands every thread that asks for the same name the
     * same lock instance. Without that, readers and writers could lock different objects.
     */
    private static ReadWriteLock getKBaseLock(String kBaseName) {
        return KBASE_LOCKS.computeIfAbsent(kBaseName, k -> new ReentrantReadWriteLock());
    }

    /**
     * 初始化状态
     */
    protected static volatile InitStateEnum initState = InitStateEnum.NON;

    /**
     * 最后检擦初始化时间
     */
    private static long lastCheckInitTime = 0;

    /**
     * 唯一实例对象
     */
    private static RulesExecutorNoMaven instance;


    /*构造方法*/
    private RulesExecutorNoMaven() {
    }

    /**
     * getInstance 使用DCL 双重校验锁方式。避免直接锁方法降低性能。
     *
     * @return RulesExecutorNoMaven
     */
    public static RulesExecutorNoMaven getInstance() {
        // The first check skips the monitor once the instance exists. The second check, inside the
        // monitor, keeps two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (RulesExecutorNoMaven.class) {
                if (instance == null) {
                    instance = new RulesExecutorNoMaven();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized on the instance, so threads that arrive together run initAll one after another.
     * The re-check makes a waiting thread do nothing if the one before it already completed.
     */
    @Override
    public synchronized void init() {
        // True means a full load is needed. If a load is RUNNING and the container already exists,
        // the call returns without work.
        if (checkInited()) {
            initAll();
        }
    }

    /**
     * 方法介绍:检查Kcontainer 及 init Kcontainer 初始化状态 KS
     *
     * @return 布尔
     */
    private static boolean checkInited() {
        // True when no container exists yet, when no load was ever started, or when the last full
        // load failed. RUNNING or COMPLETE with a container gives false.
        return kieContainer == null || InitStateEnum.NON == initState
                || InitStateEnum.FAILURE == initState;
    }

    /**
     * 方法介绍: 检查当前账套的初始化失败
     *
     * @return 布尔
     */
    private static boolean checkCurrentAccountFail() {
        // Looks at the per-account failure marker only after a full load completed and only when a
        // request context exists. Short-circuiting keeps getAccountMapKey from being called with
        // no context.
        return InitStateEnum.COMPLETE == initState && RequestContext.get() != null
                && InitStateEnum.FAILURE == INIT_FAIL_STATE_MAP.get(RuleExecInitHelper.getAccountMapKey());
    }

    private static boolean checkInitNotCompleted() {
        // True during RUNNING, FAILURE and NON, and whenever the container is null. Runtime rule
        // changes and removals return early on this check.
        return kieContainer == null || InitStateEnum.COMPLETE != initState;
    }

    /**
     * 方法介绍:初始化所有配置
     *
     */
    private static void initAll() {
        // Runs under init's lock. Per-account load errors are caught inside loadConfig, so only a
        // container or compile failure reaches the catch below.
        long startTime = System.currentTimeMillis();
        logger.info("======ruleEngineExe: 1_initAll_start!======");
        try {
            // Set before loading so that concurrent getKieSession callers take the in-progress
            // path and do not start a second load.
            initState = InitStateEnum.RUNNING;
            //加载所有数据规则
            loadAllConfig();
            //加载kbase及规则
            initContainer();
            // COMPLETE is written only after every grouped kbase has been compiled into the new
            // container.
            initState = InitStateEnum.COMPLETE;
            // Promotes every account that loadConfig marked RUNNING to COMPLETE. Accounts that
            // failed were never put in this map, so they stay out of it.
            INIT_LOAD_ACC_MAP.replaceAll((key, value) -> InitStateEnum.COMPLETE);
        } catch (Exception e) {
            // FAILURE makes checkInited true again, so the next init or getKieSession call starts
            // a full load from scratch.
            initState = InitStateEnum.FAILURE;
            logger.error("======ruleEngineExe: initContainer_in_initAll_Error======", e);
        } finally {
            // Runs on success and on failure, so the staging maps and module models are always
            // emptied; the container and account maps survive.
            long endTime = System.currentTimeMillis();
            logger.info(
                    "======ruleEngineExe: 4_initAll_end_success! kBaseSize: {},kBaseNameList: {},cost:{}====== ",
                    ALLRULES.size(), KBASENAMELIST.size(), endTime - startTime);
            //初始化结束，释放内部数据结构
            dispose();
        }
    }

    /**
     * 方法介绍:加载当前环境所有账套的配置
     */
    private static void loadAllConfig() {

        // 当前上下文
        RequestContext ctx = RequestContext.copy(RequestContext.get());

        // The current context's account is skipped in the loop and loaded last, after
        // RequestContext has been switched for each of the other accounts.
        List<Account> accountList = AccountUtils.getAllAccountsOfCurrentEnv();
        //遍历加载
        for (Account account : accountList) {
            //判断当前上下文是否，单获取单个
            if (HRStringUtils.equals(ctx.getTenantId(), account.getTenantId())
                    && ctx.getAccountId().equals(account.getAccountId())) {
                // Skipped here so the current account is not loaded twice.
                continue;
            }
            loadConfig(account.getTenantId(), account.getAccountId());
        }
        //获取当前账套接口添加
        if (HRStringUtils.isNotEmpty(ctx.getTenantId())) {
            // Loads the current account even if the environment list did not include it, but only
            // when the context has a tenant id.
            loadConfig(ctx.getTenantId(), ctx.getAccountId());
            // loadConfigFromDb reads tenant and account back from RequestContext.get(), so it
            // relies on the context set up by createForPreheat. This line puts back the copy taken
            // at the start. When the tenant id is empty, the thread keeps the last account's
            // context.
            RequestContext.set(ctx);
        }
    }

    /**
     * Each account's errors are caught here, so one failing account does not stop the others. The
     * map key is the plain string concatenation, for example tenant "t1" and account "a2" give
     * "t1a2".
     */
    private static void loadConfig(String tenantId, String accountId) {
        try {
            // Establishes the context that loadConfigFromDb reads the tenant and account from.
            RequestContextCreator.createForPreheat(tenantId, accountId);
            //将所有key加载
            loadConfigFromDb();

            // RUNNING here means the account was loaded; initAll later turns it into COMPLETE.
            INIT_LOAD_ACC_MAP.put(tenantId + accountId, InitStateEnum.RUNNING);
            //初始化成功去除失败标记
            INIT_FAIL_STATE_MAP.remove(tenantId + accountId);

        } catch (XdbException xdbExc) {
            // Database errors are logged with toString only, without a stack trace; other
            // exceptions are logged with the stack.
            logger.error(
                    "======ruleEngineExe: loadConfig_Error!tenantId:{},accountId:{},XdbException.toString():{}======",
                    tenantId, accountId, xdbExc.toString());
            INIT_FAIL_STATE_MAP.put(tenantId + accountId, InitStateEnum.FAILURE);
        } catch (Exception e) {
            logger.error("======ruleEngineExe: loadConfig_Error!tenantId:{},accountId:{}======",
                    tenantId, accountId, e);
            INIT_FAIL_STATE_MAP.put(tenantId + accountId, InitStateEnum.FAILURE);
        }
    }

    /**
     * 方法介绍: 加载配置
     */
    private static void loadConfigFromDb() {
        //校验，防止全部租户数据加载时内存不足
        if (ALLRULES.size() > MAX_RULE) {
            //规则已经加载太多，不再继续加载，防止全部数据加载内存不足
            logger.error("Too many rules have been loaded, no more will be loaded.ruleSize:{}",
                    ALLRULES.size());
            // Thrown before any query, and loadConfig catches it and marks the account FAILURE.
            // Once more than 20000 kbase groups exist, every later account fails this way.
            throw new KDBizException("Too many rules have been loaded, no more will be loaded.");
        }

        // Reads the account that createForPreheat just established, not the caller's original one.
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();

        long startTime = System.currentTimeMillis();
        logger.info("ruleEngineExe: 2.1_loadConfigFromDb_start!TenantId:{},AccountId:{}", tenantId,
                accountId);
        //获取所有key,用于创建对应的kbase
        Set<String> simpleKeySet = RuleExecInitHelper.getSimpleKeyFromDB();
        // Logs how long reading the simple keys took.
        logger.info("ruleEngineExe: 2.2_loadConfigFromDb_query_kbase_fromDb_cost: {},AccountId: {}",
                (System.currentTimeMillis() - startTime), accountId);
        //map遍历,创建kbase
        long kBaseForStartTime = System.currentTimeMillis();
        // Builds the kbase declarations for this account's keys, given the shared KBASENAMELIST,
        // and returns them as XML text.
        String kBaseXML = RuleExecInitHelper.buildKBase(simpleKeySet, KBASENAMELIST);
        logger.info("loadConfigFromDb simpleKeySet:{}", simpleKeySet);
        // The XML accumulates across all accounts. newKieContainer writes kDkieModuleModel.toXML()
        // once, so every account must be declared here before initContainer runs.
        kDkieModuleModel.addKbase(kBaseXML);
        logger.info("ruleEngineExe: 2.3_loadConfigFromDb_build_kbase_ForEach_cost: {},AccountId: {}",
                (System.currentTimeMillis() - kBaseForStartTime), accountId);
        // 获取所有数据对象，及规则，并进行分类．
        long ruleDbStartTime = System.currentTimeMillis();

        // Rule rows for this account only. Each row carries its key under "kbasekey".
        List<Map<String, String>> ruleList = RuleExecInitHelper.getRuleListFromDB(tenantId,
                accountId);
        logger.info(
                "ruleEngineExe: 2.4_loadConfigFromDb_query_rule_fromDb_cost: {},AccountId: {}, current accountId ruleSize:{}",
                (System.currentTimeMillis() - ruleDbStartTime), accountId, ruleList.size());
        // A single account with more than 20000 rows has its rules left out of ALLRULES. Its kbase
        // declarations added above remain, and loadConfig still records the account as loaded.
        if (ruleList.size() > MAX_RULE) {
            //规则已经加载太多，不再继续加载，防止全部数据加载内存不足
            return;
        }

        //规则条数
        long ruleSize = ALLRULES.size();

        // The size taken just before is used only to log how many groups this account added.
        classifySceneProcess(simpleKeySet, ruleList);

        logger.info(
                "ruleEngineExe: 2.5_loadConfigFromDb_end!kBaseSize: {},add rule size: {},total cost:{},AccountId: {}",
                simpleKeySet.size(), (ALLRULES.size() - ruleSize), System.currentTimeMillis() - startTime, accountId);

    }

    /**
     * Groups rule rows by kbase name and drops rows whose key is not in simpleKeySet. Example:
     * rows with keys k1, k1 and k2, with both keys in the set, give two ALLRULES entries, with
     * lists of 2 and 1 rows. This is the one-argument name variant, unlike addKBaseBasic.
     */
    private static void classifySceneProcess(Set<String> simpleKeySet, List<Map<String, String>> ruleList) {
        for (Map<String, String> ruleMap : ruleList) {
            //获取kbasekey 获取对应的kbasename
            String simpleKey = ruleMap.get("kbasekey");
            if (simpleKeySet.contains(simpleKey)) {
                String kBaseName = RuleNamesTool.getKBaseName(simpleKey);
                if (!ALLRULES.containsKey(kBaseName)) {
                    //放入规则
                    List<Map<String, String>> kbaseList = Lists.newArrayListWithExpectedSize(16);
                    kbaseList.add(ruleMap);
                    ALLRULES.put(kBaseName, kbaseList);
                } else {
                    ALLRULES.get(kBaseName).add(ruleMap);
                }
            }
        }
    }

    /**
     * 方法介绍:初始化所有配置，存在账套数据未初始化， <br/>
     *
     * @param accList 账套
     */
    public static synchronized void unloadAccInitAll(List<Account> accList) {

        // Callers set initState to RUNNING before they submit this task, so the task passes this
        // check. The check stops a task that arrives after a full load has already finished.
        if (InitStateEnum.COMPLETE == initState) {
            //并发可能导致重复加载,再判断一层
            return;
        }

        long startTime = System.currentTimeMillis();
        logger.info("======ruleEngineExe: 1_unloadAccInitAll_start!======");
        // Unlike initAll, no container is built. The loaded accounts' kbases are registered into
        // the existing container and only their rule groups are compiled.
        try {
            //加载所有数据规则
            unloadAccLoadAllConfig(accList, INIT_LOAD_ACC_MAP, INIT_FAIL_STATE_MAP);
            //加载kbase及规则
            initRule(ALLRULES);
            // On success, the whole engine is reported COMPLETE again, and every recorded account
            // with it.
            initState = InitStateEnum.COMPLETE;
            INIT_LOAD_ACC_MAP.replaceAll((key, value) -> InitStateEnum.COMPLETE);
        } catch (Exception e) {
            // FAILURE makes the next getKieSession call start a full load through init.
            initState = InitStateEnum.FAILURE;
            logger.error("======ruleEngineExe: initContainer_in_unloadAccInitAll_Error======", e);
        } finally {
            // As in initAll, dispose runs on both outcomes.
            long endTime = System.currentTimeMillis();
            logger.info(
                    "======ruleEngineExe: 4_unloadAccInitAll_end_success! kBaseSize: {},kBaseNameList: {},cost:{}====== ",
                    ALLRULES.size(), KBASENAMELIST.size(), endTime - startTime);
            //初始化结束，释放内部数据结构
            dispose();
        }
    }

    /**
     * 方法介绍: 加载未初始化账套的配置,加载成功放入INIT_LOAD_ACC_MAP，错误将置错误状态
     *
     * @param accList         账套列表
     * @param initLoadAccMap  INIT_LOAD_ACC_MAP
     * @param initFailStateMap INIT_FAIL_STATE_MAP
     */
    private static void unloadAccLoadAllConfig(List<Account> accList,
                                               Map<String, InitStateEnum> initLoadAccMap, Map<String, InitStateEnum> initFailStateMap) {
        // 当前上下文
        RequestContext ctx = RequestContext.copy(RequestContext.get());

        // Records whether the current context's account was requested. Unlike loadAllConfig, the
        // current account is loaded only when it is in accList.
        boolean containCur = false;
        //遍历加载
        for (Account account : accList) {
            //判断当前上下文是否，当前的不加载，防止重复加载
            if (HRStringUtils.equals(ctx.getTenantId(), account.getTenantId())
                    && ctx.getAccountId().equals(account.getAccountId())) {
                // Deferred to the end so the caller's context can be restored right after it.
                containCur = true;
                continue;
            }
            unloadAccLoadConfig(account.getTenantId(), account.getAccountId(),
                    initLoadAccMap, initFailStateMap);
        }
        //当前账户add
        if (HRStringUtils.isNotEmpty(ctx.getTenantId()) && HRStringUtils.isNotEmpty(
                ctx.getAccountId()) && containCur) {
            // Loaded last, and only when the context has both ids and accList named this account.
            unloadAccLoadConfig(ctx.getTenantId(), ctx.getAccountId(),
                    initLoadAccMap, initFailStateMap);
            // Restores the copied context. When the current account was not in the list, the
            // thread keeps the last preheat context.
            RequestContext.set(ctx);
        }
    }

    /**
     * Same error handling as loadConfig, but writes to the maps passed in, which are the same
     * static maps.
     */
    private static void unloadAccLoadConfig(String tenantId, String accountId,
                                            Map<String, InitStateEnum> initLoadAccMap, Map<String, InitStateEnum> initFailStateMap) {
        try {
            // Makes the database helpers below work under this tenant and account.
            RequestContextCreator.createForPreheat(tenantId, accountId);
            //将所有key加载
            unloadAccLoadConfigFromDb(tenantId, accountId);
            // Marks the account as loaded; unloadAccInitAll promotes it to COMPLETE after initRule
            // succeeds.
            initLoadAccMap.put(tenantId + accountId, InitStateEnum.RUNNING);
            initFailStateMap.remove(tenantId + accountId);

        } catch (XdbException xdbExc) {
            logger.error(
                    "======ruleEngineExe: loadConfig_Error!tenantId:{},accountId:{},XdbException.toString():{}======",
                    tenantId, accountId, xdbExc.toString());
            // Database errors are recorded as FAILURE for this account only, so the other accounts
            // in the list keep loading.
            initFailStateMap.put(tenantId + accountId, InitStateEnum.FAILURE);
        } catch (Exception e) {
            logger.error("======ruleEngineExe: loadConfig_Error!tenantId:{},accountId:{}======",
                    tenantId, accountId, e);
            initFailStateMap.put(tenantId + accountId, InitStateEnum.FAILURE);
        }
    }

    /**
     * 方法介绍: 加载配置
     *
     */
    private static void unloadAccLoadConfigFromDb(String tenantId, String accountId) {
        //校验，防止全部租户数据加载时内存不足
        if (ALLRULES.size() > MAX_RULE) {
            //规则已经加载太多，不再继续加载，防止全部数据加载内存不足
            logger.error("Too many rules have been loaded, no more will be loaded.ruleSize:{}",
                    ALLRULES.size());
            // Caught by unloadAccLoadConfig, which marks the account FAILURE.
            throw new KDBizException("Too many rules have been loaded, no more will be loaded.");
        }

        long startTime = System.currentTimeMillis();
        // Logs the start for this account.
        logger.info("ruleEngineExe: 2.1_unloadAccLoadDataFromDb_start!TenantId:{},AccountId:{}", tenantId, accountId);
        //获取所有key,用于创建对应的kbase
        Set<String> simpleKeySet = RuleExecInitHelper.getSimpleKeyFromDB();
        // Registers a kbase and session model directly in the live container for each key, because
        // no XML rebuild happens on this path. The container must already exist.
        simpleKeySet.forEach(simpleKey -> addKBaseBasic(tenantId, accountId, simpleKey));
        logger.info("ruleEngineExe: 2.2_unloadAccLoadDataFromDb_finish_addKBaseBatch_cost: {},AccountId: {}",
                (System.currentTimeMillis() - startTime), accountId);
        // 获取所有数据对象，及规则，并进行分类．
        long ruleDbStartTime = System.currentTimeMillis();

        // Rule rows for this account, grouped below the same way as in a full load.
        List<Map<String, String>> ruleList = RuleExecInitHelper.getRuleListFromDB(tenantId,
                accountId);
        logger.info(
                "ruleEngineExe: 2.3_unloadAccLoadDataFromDb_query_rule_fromDb_cost: {},AccountId: {}, current accountId ruleSize:{}",
                (System.currentTimeMillis() - ruleDbStartTime), accountId, ruleList.size());
        // An account above 20000 rows gets its kbases but no rules.
        if (ruleList.size() > MAX_RULE) {
            //规则已经加载太多，不再继续加载，防止全部数据加载内存不足
            return;
        }

        //规则条数
        long ruleSize = ALLRULES.size();

        // Fills ALLRULES, which unloadAccInitAll then passes to initRule.
        classifySceneProcess(simpleKeySet, ruleList);

        logger.info(
                "ruleEngineExe: 2.4_unloadAccLoadDataFromDb_end!kBaseSize: {},add kbase size: {},total cost:{},AccountId: {}",
                simpleKeySet.size(), (ALLRULES.size() - ruleSize), System.currentTimeMillis() - startTime, accountId);
    }

    /**
     * 方法介绍:初始化Container
     */
    private static void initContainer() {
        // Builds a new container first, because initRule compiles into kieContainer.
        long startInitTime = System.currentTimeMillis();
        logger.info("======ruleEngineExe: 3.1_initContainer_start======");
        //创建新的 Container
        newKieContainer();
        try {
            //初始化规则
            initRule(ALLRULES);
        } catch (KDException kde) {
            // A KDException from the first pass leads to exactly one more pass. A failure on the
            // second pass propagates to initAll, which marks FAILURE. Other exception types are
            // not retried.
            logger.info("======ruleEngineExe: 3.3_initRule_restart once");
            // 初始化规则失败，重试一次
            initRule(ALLRULES);
        }
        logger.info("======ruleEngineExe: 3.4_initContainer_end_success, cost:{}",
                (System.currentTimeMillis() - startInitTime));
    }

    /**
     * 方法介绍:初始化规则
     *
     * @param needInitRules ALLRULES 待初始化的规则
     */
    private static void initRule(Map<String, List<Map<String, String>>> needInitRules) {
        // Submits one compile task per kbase group to a pool. A queued kbase goes before the next
        // map entry, which lets a waiting request push its kbase forward. Each task gets the
        // latch, whose count is the number of map entries, and this method blocks on it until the
        // tasks are done. INIT_KBASE_MAP marks kbases already started, so an entry reached again
        // by the iterator is skipped.
        long startInitTime = System.currentTimeMillis();
        logger.info("======ruleEngineExe: 3.3_initRule_start======");
        ExecutorService poolExecutor = ThreadPoolTool.newExecutorService(
                "RulesExecutorNoMaven_initRule", PROCESSOR_NUM, 2);

        // One count per map entry. A kbase taken from the queue replaces its later iterator turn,
        // because the iterator then finds it in INIT_KBASE_MAP.
        CountDownLatch latch = new CountDownLatch(needInitRules.size());
        int totalRuleCount = 0;
        Iterator<Map.Entry<String, List<Map<String, String>>>> ruleIterator = needInitRules.entrySet().iterator();
        try {
            while (ruleIterator.hasNext() || !KBASE_QUEUE.isEmpty()) {
                String kBaseName;
                List<Map<String, String>> rules;
                boolean queueFlag;
                // The queue takes priority on every turn, and the loop ends once both the iterator
                // and the queue are exhausted.
                if (KBASE_QUEUE.isEmpty()) {
                    //队列空，初始化规则
                    Map.Entry<String, List<Map<String, String>>> kbaseMap = ruleIterator.next();
                    kBaseName = kbaseMap.getKey();
                    rules = kbaseMap.getValue();
                    queueFlag = false;
                    // Already started through the queue, so it is not submitted twice.
                    if (INIT_KBASE_MAP.containsKey(kBaseName)) {
                        logger.debug(
                                "ruleEngineExe: 3.3_initRule, kBase has inited in queue, continue, kBaseName:{}",
                                kBaseName);
                        continue;
                    }
                } else {
                    //先初始化队列里所在的kbase
                    kBaseName = KBASE_QUEUE.poll();
                    rules = needInitRules.get(kBaseName);
                    // The queue may hold names that have no group in this map, for example kbases
                    // from accounts not being loaded; these are dropped.
                    if (null == rules || rules.isEmpty()) {
                        logger.debug(
                                "ruleEngineExe: 3.3_initRule, rule Empty in kBase, continue, kBaseName:{}",
                                kBaseName);
                        continue;
                    }
                    queueFlag = true;
                }
                // Copied into effectively final locals so the lambda can capture them.
                String finalKBaseName = kBaseName;
                List<Map<String, String>> finalRules = rules;
                boolean finalQueueFlag = queueFlag;
                try {
                    poolExecutor.execute(() -> InitContainerAndRule.exec(latch, kieContainer,
                            finalKBaseName, finalRules, INIT_KBASE_MAP, finalQueueFlag));
                    // Counts rows only for the closing log line.
                    totalRuleCount += rules.size();
                } catch (KDException e) {
                    logger.error("ruleEngineExe: 3.3_poolFull_Exception, latch: {} ", latch);
                    // Only this error code is treated as a full pool, which puts the name back in
                    // the queue for a later turn. With any other code, or when the queue is full,
                    // the kbase is dropped and its latch count is taken off.
                    if (e.getErrorCode().equals(BosErrorCode.bOS)) {
                        //线程池满了，放入队列
                        if (!KBASE_QUEUE.offer(kBaseName)) {
                            logger.error(
                                    "KBASE_QUEUE full, kBaseName offer fail!KBASE_QUEUE size:{}, kBaseName:{}",
                                    KBASE_QUEUE.size(), kBaseName);
                            latch.countDown();
                        }
                    } else {
                        latch.countDown();
                    }
                }
            }
        } catch (Exception exception) {
            // Unexpected errors stop the pool and clear the queue and started markers before
            // rethrowing, so the retry in initContainer does not skip kbases.
            logger.error(
                    "ruleEngineExe: 3.3_initRule_Exception:KBASE_QUEUE size: {}, INIT_KBASE_MAP size: {} ",
                    KBASE_QUEUE.size(), INIT_KBASE_MAP.size());
            shutdownPoolExecutorInException(poolExecutor);
            throw exception;
        }

        try {
            // Waits without a timeout until every task has counted down. An interrupt is turned
            // into a KDBizException.
            latch.await();
        } catch (InterruptedException e) {
            logger.error("wait latch overtime.", e);
            throw new KDBizException(String.format(Locale.ROOT, "wait latch overtime[%s]!", e));
        } finally {
            // shutdown lets running tasks finish and accepts no new ones.
            poolExecutor.shutdown();
            logger.info(
                    "======ruleEngineExe: 3.3_initRule_end, processorNum: {}, totalRuleCount: {}, cost:{}",
                    PROCESSOR_NUM, totalRuleCount, (System.currentTimeMillis() - startInitTime));
        }
    }

    /**
     * Tries an orderly stop first, then forces it after 10 seconds, then waits 10 seconds more
     * before giving up with a log.
     */
    private static void shutdownPoolExecutorInException(ExecutorService poolExecutor) {
        poolExecutor.shutdown();
        try {
            if (!poolExecutor.awaitTermination(SHUT_DOWN_MAX_TIME, TimeUnit.SECONDS)) {
                // 超时未结束，强制关闭
                poolExecutor.shutdownNow();
            }
            if (!poolExecutor.awaitTermination(SHUT_DOWN_MAX_TIME, TimeUnit.SECONDS)) {
                logger.error("shutDown poolExecutor exceed 20 SECONDS ! ");
            }
        } catch (InterruptedException intExcep) {
            logger.error("shutDown poolExecutor Exception! ", intExcep);
        }
        // Clearing these lets a later pass start without stale queue entries or started markers.
        KBASE_QUEUE.clear();
        INIT_KBASE_MAP.clear();
    }

    //初始化结束，释放内部数据结构
    private static void dispose() {
        // Only load-time staging is cleared: rule groups, the XML models, the kbase name list,
        // queue, markers and locks. The container and both account maps stay.
        ALLRULES.clear();
        // A fresh model means the next full load builds XML from nothing; runtime addKBase also
        // uses this new object.
        kieModuleModel = new KieModuleModelImpl();
        kDkieModuleModel = new KDKieModuleModel();
        KBASENAMELIST.clear();
        KBASE_QUEUE.clear();
        INIT_KBASE_MAP.clear();
        KBASE_LOCKS.clear();
    }

    /**
     * 方法介绍:创建KieContainer
     */
    private static void newKieContainer() {
        // Compiles all kbases declared in kDkieModuleModel and replaces the global container. The
        // volatile write makes the new container visible to other threads at once.
        logger.info("======ruleEngineExe: 3.2_newKieContainer_start======");
        long step1 = System.currentTimeMillis();
        // 创建KieFileSystem
        KieFileSystem kfs = new KieFileSystemImpl().writeKModuleXML(kDkieModuleModel.toXML());
        // Logs the full module XML that was just written.
        logger.info("newKieContainer kDkieModuleModel:{}", kDkieModuleModel.toXML());
        long step2 = System.currentTimeMillis();
        // buildAll compiles every declared kbase from the in-memory file system.
        KieBuilder kb = new KieBuilderImpl(kfs).buildAll();
        // Any ERROR message aborts before the global container is replaced, so the previous
        // container stays in place.
        if (kb.getResults().hasMessages(Message.Level.ERROR)) {
            throw new KDBizException("Drools_rules_Build_Errors:\n" + kb.getResults());
        }
        long step3 = System.currentTimeMillis();
        logger.info("======ruleEngineExe: 3.2_newKieContainer_buildAll,cost:{}",
                (step3 - step2));
        // Wraps the built module as a project for the container.
        KieProject kProject = new KieModuleKieProject(kb.getKieModule());
        // A random id gives each rebuilt container a distinct name.
        kieContainer = new KieContainerImpl(UUID.randomUUID().toString(),
                kProject);
        long step4 = System.currentTimeMillis();
        logger.info("======ruleEngineExe: 3.2_newKieContainer_end, newContainer cost:{}, total cost:{}",
                (step4 - step3), (step4 - step1));
    }

    /**
     * 方法介绍: 获取InternalKnowledgeBase
     *
     * @param tenantId 租户ID
     * @param accountId 账套ID
     * @param simpleKey UI上的Key
     * @return InternalKnowledgeBase
     */
    private static InternalKnowledgeBase getKieBase(String tenantId, String accountId, String simpleKey) {
        // Each lookup passes a configuration that allows up to 64 threads.
        KieBaseConfiguration config = new RuleBaseConfiguration();
        //设置最大线程数
        config.setOption(MaxThreadsOption.get(64));
        // Uses the three-argument name variant, so the tenant and account must match those the
        // kbase was registered with.
        String kBaseName = RuleNamesTool.getKBaseName(tenantId, accountId, simpleKey);
        return (InternalKnowledgeBase) kieContainer.getKieBase(kBaseName, config);
    }

    /**
     * 方法介绍: runtime 增加规则
     *
     * @param tenantId 租户ID
     * @param accountId 账套ID
     * @param simpleKey 规则key
     * @param ruleDesignIdList 需要新增的规则
     * @return 实际增加个数
     */
    @Override
    public int updateRules(String tenantId, String accountId, String simpleKey,
                           List<Long> ruleDesignIdList) {
        // Returns -1 when the engine is not ready, so callers can tell this apart from 0, which
        // means no rule rows were found.
        if (checkInitNotCompleted()) {
            logger.warn(
                    "执行引擎未初始化，无需动态更新规则，updateRules未执行。 tenantId:{}, accountId:{},simpleKey:{},ruleDesignIdList:{} ",
                    tenantId, accountId, simpleKey, ruleDesignIdList);
            return -1;
        }

        return compileAndAddRuntimeRules(tenantId, accountId, simpleKey, ruleDesignIdList);

    }

    /**
     * 方法介绍: runtime 增加target规则
     *
     * @param tenantId 租户ID
     * @param accountId 账套ID
     * @param targetMap targetMap UIkey :需要新增的目标规则id List（可能多个）
     * @return 实际增加个数
     */
    @Override
    public int updateTargets(String tenantId, String accountId, Map<String, List<Long>> targetMap) {
        // Not ready gives -1 without touching any key.
        if (checkInitNotCompleted()) {
            logger.warn(
                    "执行引擎未初始化，无需动态更新指标，updateTargets。tenantId: {},accountId: {}",
                    tenantId, accountId);
            return -1;
        }

        // Sums the rows added for each key. A compile error on one key throws, so keys already
        // processed keep their new rules and the rest are not attempted.
        int ruleSize = 0;
        for (Map.Entry<String, List<Long>> entry : targetMap.entrySet()) {
            String simpleKey = entry.getKey();
            List<Long> ruleDesignIdList = entry.getValue();

            ruleSize += compileAndAddRuntimeRules(tenantId, accountId, simpleKey,
                    ruleDesignIdList);
        }
        return ruleSize;

    }

    /**
     * 方法介绍: compileAndAddRuntimeRules
     *
     * @param tenantId 租户ID
     * @param accountId 账套ID
     * @param simpleKey kBaseKey
     * @param ruleDesignIdList 需动态更新的规则集合
     * @return 加入的规则size
     */
    private static int compileAndAddRuntimeRules(String tenantId, String accountId, String simpleKey,
                                                 List<Long> ruleDesignIdList) {

        // The DRL is compiled against the live knowledge base outside any lock, so sessions keep
        // running during compilation. The write lock is held only while the compiled packages are
        // added. The return value is the number of rows found, which can be smaller than the
        // number of ids requested.
        logger.info(
                "2_start compileAndAddRuntimeRules for updateRules or updateTargets, tenantId: {},simpleKey: {},ruleDesignIdList: {}",
                tenantId, simpleKey, ruleDesignIdList);
        // Start time for the build and total cost logs.
        long step1 = System.currentTimeMillis();

        // Fetches the live kbase that the builder compiles against and that addPackages later
        // changes.
        InternalKnowledgeBase knowledgeBase = getKieBase(tenantId, accountId, simpleKey);
        // The builder is bound to this kbase, so the DRL can refer to what the kbase already
        // holds.
        KnowledgeBuilderImpl knowledgeBuilder = (KnowledgeBuilderImpl) KnowledgeBuilderFactory.newKnowledgeBuilder(knowledgeBase);

        /*获取新增的规则*/
        DynamicObjectCollection rules = RuleDBHelper.getDrlRules(simpleKey, ruleDesignIdList);
        //最多重试10次，每次sleep 100毫秒，防止高并发时getDrlRules从库查不到数据
        for (int i = 0; i < 10; i++) {
            // Stops once there are at least as many rows as ids. Example: 3 ids and 2 rows leads
            // to a 100 ms sleep and a new query; at most 10 more queries, or about one second, are
            // spent.
            if (rules.size() >= ruleDesignIdList.size()) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the retries and stays set for the caller.
                logger.info("update_rules_sleep");
                Thread.currentThread().interrupt();
                break;
            }
            // Reads the rules again after the pause.
            rules = RuleDBHelper.getDrlRules(simpleKey, ruleDesignIdList);
            logger.info("rules: {}", rules.size());
        }
        // No rows after the retries means nothing is compiled, and the result is 0.
        if (rules.isEmpty()) {
            logger.info("rules is null, update error!");
            return 0;
        }

        // The flag is passed on to the resource builder together with the rows.
        boolean containRules = RuleDBHelper.notContainOtherRule(simpleKey, ruleDesignIdList);
        // Builds the DRL resource from the rows found.
        Resource resource = RuleServiceHelper.getRuleResourceByCollection(rules, containRules);
        /* 编译DRL，加入到规则包里副本里面*/
        knowledgeBuilder.add(resource, ResourceType.DRL);

        logger.info(
                "build compileAndAddRuntimeRules for updateRules or updateTargets,simpleKey:{},ruleDesignIdList:{},build cost:{}",
                simpleKey, ruleDesignIdList, (System.currentTimeMillis() - step1));

        // Compile errors throw before the lock is taken, so the live kbase is left unchanged.
        if (knowledgeBuilder.hasErrors()) {
            //处理错误
            throw new KDBizException(String.format("update_rules[%s] Exception!\r\n%s",
                    Arrays.toString(ruleDesignIdList.toArray()), knowledgeBuilder.getErrors().toString()));
        }
        /*加写锁*/
        String kBaseName = RuleNamesTool.getKBaseName(tenantId, accountId, simpleKey);
        // Same name as the kbase fetched above, so this lock is the one sessions on that kbase
        // would share.
        ReadWriteLock rwLock = getKBaseLock(kBaseName);
        // The write side of that lock.
        Lock writeLock = rwLock.writeLock();
        // Waits until every session holding the read lock has finished firing.
        writeLock.lock();
        try {
            /* 动态添加规则包*/
            knowledgeBase.addPackages(knowledgeBuilder.getKnowledgePackages());
        } finally {
            /*释放写锁*/
            writeLock.unlock();
        }

        // Logs the total cost of the update.
        logger.info(
                "end compileAndAddRuntimeRules for updateRules or updateTargets, tenantId: {},simpleKey: {},ruleDesignIdList: {},total cost: {}",
                tenantId, simpleKey, ruleDesignIdList, (System.currentTimeMillis() - step1));

        // The count of rows found, not of rules confirmed in the package.
        return rules.size();
    }

    /**
     * 方法介绍:增加KBase基础方法
     *
     * @param tenantId 租户ID
     * @param accountId 账套ID
     * @param simpleKey 规则key
     * @return KieBase
     */
    private static KieBase addKBaseBasic(String tenantId, String accountId, String simpleKey) {
        // Names for kbase, session and default package are all taken from the same three values,
        // so they stay consistent.
        String kBaseName = RuleNamesTool.getKBaseName(tenantId, accountId, simpleKey);
        String kSessionName = RuleNamesTool.getKSessionName(tenantId, accountId, simpleKey);
        String packageName = RuleNamesTool.getPackageDefaultName(tenantId, accountId, simpleKey);

        // The kbase model is created on the static kieModuleModel, which dispose replaces after
        // each load.
        KieBaseModel kieBaseModel = createKieBaseModel(kBaseName, packageName);
        KieSessionModel kieSessionModel = createKieSessionModel(kSessionName, kieBaseModel);
        // Registers the models in the live container and returns the created kbase. The container
        // must be non-null.
        return kieContainer.addKieBase(kBaseName, kieBaseModel, kieSessionModel);
    }

    /**
     * 方法介绍: 增加KBase，并加入空规则创建KnowledgeBuilder。防止空指针异
     *
     * @param tenantId 租户ID
     * @param accountId 账套ID
     * @param simpleKey 规则key
     */
    @Override
    public void addKBase(String tenantId, String accountId, String simpleKey) {
        // Registers the kbase, then compiles an empty rule resource for its default package, so
        // the package exists before any real rule is added. The builder is not checked for errors
        // here.
        long startTime = System.currentTimeMillis();
        InternalKnowledgeBase kieBase = (InternalKnowledgeBase) addKBaseBasic(tenantId, accountId, simpleKey);
        String packageName = RuleNamesTool.getPackageDefaultName(tenantId, accountId, simpleKey);
        KnowledgeBuilderImpl knowledgeBuilder = (KnowledgeBuilderImpl) KnowledgeBuilderFactory.newKnowledgeBuilder(kieBase);
        Resource resource = RuleServiceHelper.getEmptyRuleResource(packageName, simpleKey);
        /* 编译DRL，加入到规则包里面*/
        knowledgeBuilder.add(resource, ResourceType.DRL);
        // Not under the kbase write lock, since the kbase was only just registered.
        kieBase.addPackages(knowledgeBuilder.getKnowledgePackages());
        logger.info("addKBase finished, tenantId: {}, accountId: {},simpleKey: {},cost: {} ",
                tenantId, accountId, simpleKey, (System.currentTimeMillis() - startTime));
    }

    /**
     * 方法介绍: 添加多个kbase
     *
     * @param tenantId 租户ID
     * @param accountId 账套ID
     * @param simpleKeys simpleKeys集合
     */
    @Override
    public void addKBaseBatch(String tenantId, String accountId, List<String> simpleKeys) {
        // Runs one key at a time; an exception on one key stops the remaining keys.
        simpleKeys.forEach(simpleKey -> addKBase(tenantId, accountId, simpleKey));
    }

    /**
     * 方法介绍: 创建KBaseModel
     *
     * @param kBaseName kBaseName
     * @param packageName packageName
     * @return KieBaseModel
     */
    private static KieBaseModel createKieBaseModel(String kBaseName, String packageName) {
        /* 从 kModule 中添加 KieBaseModel*/
        /* 设置一些 KieBaseModel 属性，包括相等行为和事件处理模式 */
        return kieModuleModel.newKieBaseModel(kBaseName)
                .setEqualsBehavior(EqualityBehaviorOption.EQUALITY)
                .setEventProcessingMode(EventProcessingOption.CLOUD).addPackage(packageName);
    }

    /**
     * 方法介绍: 创建kieSession
     *
     * @param kSessionName kSessionName
     * @param kieBaseModel kieBaseModel
     * @return KieSessionModel
     */
    private static KieSessionModel createKieSessionModel(String kSessionName,
                                                         KieBaseModel kieBaseModel) {
        // Stateful session model with a real-time clock. newKieSession later looks it up by this
        // session name.
        return kieBaseModel.newKieSessionModel(kSessionName)
                .setType(KieSessionModel.KieSessionType.STATEFUL)
                .setClockType(ClockTypeOption.get("realtime"));
    }

    /**
     * 方法介绍: 从runtime版本中移除规则
     *
     * @param tenantId 租户ID
     * @param accountId 账套ID
     * @param isTarget 是否目标规则
     * @param designIdMap designIdMap
     * @return 移除失败列表
     */
    @Override
    public List<Long> removeRules(String tenantId, String accountId, boolean isTarget,
                                  Map<String, List<Long>> designIdMap) {
        // A null or empty map, or an engine that is not ready, returns at once with nothing
        // removed.
        List<Long> failIdList = Lists.newArrayListWithExpectedSize(16);
        if (designIdMap == null || designIdMap.isEmpty()) {
            return failIdList;
        }
        // Returns without touching any kbase while the engine is not complete.
        if (checkInitNotCompleted()) {
            return failIdList;
        }

        // Start time for the closing log.
        long startTime = System.currentTimeMillis();
        for (Map.Entry<String, List<Long>> entry : designIdMap.entrySet()) {
            // Each key has its own try, so a failure on one key is logged and the remaining keys
            // are still processed.
            try {
                // 某个知识包规则移除失败，不影响其他移除
                String simpleKey = entry.getKey();

                // Fetched before the lock; only the removals run under it.
                InternalKnowledgeBase knowledgeBase = getKieBase(tenantId, accountId, simpleKey);
                // 包名
                String packageName = RuleNamesTool.getPackageDefaultName(tenantId, accountId,
                        simpleKey);
                String kBaseName = RuleNamesTool.getKBaseName(tenantId, accountId, simpleKey);
                // The same per-kbase lock that executeStateFul and compileAndAddRuntimeRules use.
                ReadWriteLock rwLock = getKBaseLock(kBaseName);
                Lock writeLock = rwLock.writeLock();
                // Removals wait for running sessions to finish.
                writeLock.lock();
                try {
                    // 删除对应的规则
                    if (isTarget) {
                        // Target rules exist as two rules per id. For id 42, the name P from
                        // getRuleDrlName with "42" leads to removal of both "P_target" and
                        // "P_target_else".
                        entry.getValue().forEach(designId -> {
                            String targetPrefix = RuleNamesTool.getRuleDrlName(tenantId, accountId, designId.toString());
                            knowledgeBase.removeRule(packageName, targetPrefix + "_target");
                            knowledgeBase.removeRule(packageName, targetPrefix + "_target_else");
                        });

                    } else {
                        // Ordinary rules are removed by the base DRL name alone.
                        entry.getValue().forEach(designId ->
                                knowledgeBase.removeRule(packageName,
                                        RuleNamesTool.getRuleDrlName(tenantId, accountId, designId.toString())));
                    }
                } finally {
                    // Released even when removeRule throws.
                    writeLock.unlock();
                }
            } catch (Exception e) {
                // Every id of this key is reported as failed, and the loop continues with the next
                // key.
                logger.error("=======remove_rule======", e);
                failIdList.addAll(entry.getValue());
            }
        }
        logger.info(
                "removeRules in runtime finished, tenantId: {}, accountId :{},isTarget: {}, designIdList: {},failIdList: {},cost:{} ",
                tenantId, accountId, isTarget, designIdMap, failIdList,
                System.currentTimeMillis() - startTime);

        // Returned after every key has been tried.
        return failIdList;
    }

    /**
     * 状态fulSession操作
     *
     * @param simpleKey   模型key
     * @param sceneObject SceneObject
     */

    @Override
    public void executeStateFul(String simpleKey, SceneObject sceneObject) {
        // When a load is needed, it runs in the calling thread, unlike getKieSession, which starts
        // it in the background, and a load that fails gives INIT_NON_FAILURE. While another
        // thread's load is in progress, this returns without firing, and sceneObject is left
        // unchanged.
        if (checkInited()) {
            logger.info("ruleEngineExe_init_start...");
            init();
            if (checkInited()) {
                throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_NON_FAILURE);
            }
        } else if (checkInitNotCompleted()) {
            //正在初始化
            return;
        }
        // Uses the one-argument kbase name to find the lock.
        String kBaseName = RuleNamesTool.getKBaseName(simpleKey);
        ReadWriteLock rwLock = getKBaseLock(kBaseName);
        Lock readLock = rwLock.readLock();
        readLock.lock();
        // The read lock lets many sessions fire together but excludes rule add or remove on the
        // same kbase.
        KieSession kieSession = null;
        try {
            //从容器里创建一个StateFullSession
            kieSession = kieContainer.newKieSession(RuleNamesTool.getKSessionName(simpleKey));
            // No kbase for this key in the container.
            if (kieSession == null) {
                throw ResultErrorTool.buildKDBizException(ResultEnum.EXE_SESSION_NULL);
            }
            //加入到对象中
            FactHandle factHandle = kieSession.insert(sceneObject);

            // The first pass fires only when there are target rules to match, with ruleType set to
            // "targetRule".
            if (!sceneObject.getToMatchTargetRule().isEmpty()) {
                // Marks the fact for the target-rule pass.
                sceneObject.setRuleType("targetRule");
                //先执行目标规则
                kieSession.fireAllRules();
            }
            //再次执行规则集
            sceneObject.setRuleType("rule");
            //更新输出
            kieSession.update(factHandle, sceneObject);
            // The update just above tells the engine the fact changed to ruleType "rule", so this
            // second pass evaluates the rule set against it.
            kieSession.fireAllRules();
            // Removes the fact before the session is discarded.
            kieSession.delete(factHandle);
        } finally {
            // A new session is created for each call and discarded here, also when a rule throws.
            if (kieSession != null) {
                kieSession.dispose();
            }
            readLock.unlock();
        }
    }

    /**
     * 从容器里获取KieSession
     *
     * @param simpleKey 模型key
     */
    @Override
    public KieSession getKieSession(String simpleKey) {
        // When a load is needed, it is started in the background and the call fails at once,
        // instead of blocking. While a load is in progress, the request may still get a session if
        // its account or kbase is ready. When the current account alone failed, a reload for it is
        // started. The returned session holds no lock and is not disposed here.
        if (checkInited()) {
            logger.info("ruleEngineExe: init_start_in_getKieSession, simpleKey:{}, ...",
                    simpleKey);
            //异步初始化，防止长时间阻塞
            ThreadPools.executeOnce("ruleEngineExe_init_getKieSession", this::init);
            //初始化，这里未通过加读写锁防止重复初始化
            throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_NON_FAILURE);
        } else if (checkInitNotCompleted()) {
            //正在初始化
            return processInitingNotCompleted(simpleKey);
        } else if (checkCurrentAccountFail()) {
            //当前账户加载失败
            logger.warn("ruleEngineExe: init_start_curAccount");
            // Starts a background reload for the current account unless a load is already RUNNING.
            checkCurAccountNeedInit();
            //执行引擎未初始化完成
            throw ResultErrorTool.buildKDBizException(ResultEnum.EXE_ACCOUNT_FAIL);
        }
        // Only reached when the engine is complete and the current account did not fail.
        logger.info("getKieSession simpleKey:{}", simpleKey);
        // Looked up by the one-argument session name.
        KieSession kieSession =  kieContainer.newKieSession(RuleNamesTool.getKSessionName(simpleKey));
        // processKieSessionEmpty always ends by throwing, so this method never returns null.
        if(kieSession == null){
            processKieSessionEmpty(simpleKey);
        }

        return kieSession;
    }

    /**
     *kieSession为空时，进行处理
     */
    private void processKieSessionEmpty(String simpleKey) {
        //没有已加载的账套，重新初始化全部
        if (INIT_LOAD_ACC_MAP.isEmpty()) {
            // No account was recorded, so nothing usable was loaded; a full load is started.
            logger.info("ruleEngineExe: init_start_all_account_in_processKieSessionEmpty, simpleKey:{}, ...",
                    simpleKey);
            // Resetting to NON makes checkInited true, so the queued init really runs initAll.
            initState = InitStateEnum.NON;
            //异步初始化
            ThreadPools.executeOnce("ruleEngineExe_init_all_processKieSessionEmpty_" + RequestContext.get().getTraceId(), this::init);
            //初始化，这里未通过加读写锁防止重复初始化
            throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_NON_FAILURE);
        }
        // Accounts missing from INIT_LOAD_ACC_MAP are candidates for a partial load.
        List<Account> unloadAcc = RuleExecInitHelper.getUnloadAccount(INIT_LOAD_ACC_MAP);
        // Every account is loaded, so the session is missing for another reason, and that is
        // reported.
        if (unloadAcc.isEmpty()) {
            //没有待加载的账套
            throw new KDBizException(ResultErrorTool.buildErrorCode(ResultEnum.EXE_SESSION_NULL));
        }
        // Skips the submit while a load is RUNNING, so repeated requests do not queue more loads.
        if (initState != InitStateEnum.RUNNING) {
            logger.info(
                    "ruleEngineExe: init_start_unload_account_in_processKieSessionEmpty, simpleKey:{}, ...",
                    simpleKey);
            // Set before submitting so unloadAccInitAll does not return early on COMPLETE.
            initState = InitStateEnum.RUNNING;
            // Runs the partial load in the background, named by the request's trace id.
            ThreadPools.executeOnce("ruleEngineExe_init_unload_processKieSessionEmpty_" + RequestContext.get().getTraceId(), () -> unloadAccInitAll(unloadAcc));
        }
        // The caller always gets the "initializing" result here, even when a load was just
        // started.
        throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_NON_FAILURE);
    }

    /**
     * 初始化未完成时，分类处理
     *
     * @param simpleKey 模型key
     * @return KieSession
     */
    private static KieSession processInitingNotCompleted(String simpleKey) {
        // While a load runs, requests for an account already COMPLETE get a session straight away.
        String accKey = RuleExecInitHelper.getAccountMapKey();
        if (InitStateEnum.COMPLETE == INIT_LOAD_ACC_MAP.get(accKey)) {
            //当前账套已初始化完成
            return kieContainer.newKieSession(RuleNamesTool.getKSessionName(simpleKey));
        }

        // Per-kbase state comes from INIT_KBASE_MAP, keyed by the one-argument name: true means
        // ready and false means compiling.
        String kBaseName = RuleNamesTool.getKBaseName(simpleKey);

        // This kbase is already compiled, so a session can be served.
        if (Boolean.TRUE.equals(INIT_KBASE_MAP.get(kBaseName))) {
            //该kBase已初始化完成
            return kieContainer.newKieSession(RuleNamesTool.getKSessionName(simpleKey));
        } else if (Boolean.FALSE.equals(INIT_KBASE_MAP.get(kBaseName))) {
            //规则正在初始化，提示
            throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_ING);
        } else if (KBASE_QUEUE.contains(kBaseName)) {
            // Already waiting in the queue.
            throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_IN_QUEUE);
        } else {
            //放入待初始化队列
            if (KBASE_QUEUE.offer(kBaseName)) {
                // Offered to the queue that initRule polls before its next map entry. The caller
                // is told the kbase moved forward and must retry later.
                throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_JUMP_QUEUE);
            } else {
                // The queue holds at most 200 names; when it is full, the caller gets this result
                // instead.
                throw ResultErrorTool.buildKDBizException(ResultEnum.INIT_FULL_QUEUE);
            }
        }
    }

    /**
     * 检查账套是否需要初始化,如果正在初始化,则跳过
     */
    @Override
    public void checkAccountNeedInit() {
        //正在初始化时不重复触发
        if (initState == InitStateEnum.RUNNING) {
            // Avoids starting a second load while one is RUNNING.
            return;
        }
        // Accounts not yet recorded in INIT_LOAD_ACC_MAP.
        List<Account> unloadAcc = RuleExecInitHelper.getUnloadAccount(INIT_LOAD_ACC_MAP);
        // Starts a load only if some accounts are missing.
        if (!unloadAcc.isEmpty()) {
            // Logs that a partial load is starting.
            logger.info("ruleEngineExe: init_start_unload_account_in_checkNeedInit, ...");
            // Set before submitting so the guard above stops a second call and unloadAccInitAll
            // does not skip on COMPLETE.
            initState = InitStateEnum.RUNNING;
            // Loads the missing accounts in the background.
            ThreadPools.executeOnce("ruleEngineExe_init_unload_checkNeedInit_" + RequestContext.get().getTraceId(), () -> unloadAccInitAll(unloadAcc));
        } else {
            // Logs why no load was started.
            logger.info("ruleEngineExe: do not need init in checkNeedInit, unloadAcc.size():{}, initState:{}", unloadAcc.size(), initState);
        }
    }
    /**
     * 检查当前账套是否需要初始化,如果正在初始化,则跳过
     */
    public static void  checkCurAccountNeedInit() {
        //正在初始化时不重复触发
        if (initState == InitStateEnum.RUNNING) {
            // Same guard as checkAccountNeedInit.
            return;
        }
        // A list that holds at most the current account, as returned by the helper.
        List<Account> curAccount = RuleExecInitHelper.getCurAccount();
        // Starts a load only when the helper returned an account.
        if (!curAccount.isEmpty()) {
            // Logs that a load for the current account is starting.
            logger.info("ruleEngineExe: init_start_curAccount_in_checkNeedInit, ...");
            // Set before submitting, for the same reason as in checkAccountNeedInit.
            initState = InitStateEnum.RUNNING;
            // Loads just the current account in the background.
            ThreadPools.executeOnce("ruleEngineExe_init_curAccount_checkNeedInit_" + RequestContext.get().getTraceId(), () -> unloadAccInitAll(curAccount));
        } else {
            // Logs why no load was started.
            logger.info("ruleEngineExe: do not need init in checkNeedInit, initState:{}", initState);
        }
    }

    @Override
    public InitStateEnum getInitState() {
        // Reads the volatile state, so the value reflects the latest write from any thread.
        return initState;
    }

    @Override
    public long getLastCheckInitTime() {
        // A static value, shared by every caller of the singleton.
        return lastCheckInitTime;
    }

    @Override
    public void setLastCheckInitTime(long lastCheckInitTime) {
        // Written to the static field, so every caller sees the new value.
        RulesExecutorNoMaven.lastCheckInitTime = lastCheckInitTime;
    }

    @Override
    public KieBase getKBase(String kbaseName) {
        // A direct lookup with no read lock and no readiness check; the container must exist.
        return kieContainer.getKieBase(kbaseName);
    }


}

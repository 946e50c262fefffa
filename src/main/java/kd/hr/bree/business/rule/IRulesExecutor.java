package kd.hr.bree.business.rule;

import java.util.List;
import java.util.Map;

import kd.hr.bree.common.constants.InitStateEnum;
import kd.hr.bree.common.model.SceneObject;

import org.kie.api.KieBase;
import org.kie.api.runtime.KieSession;

/**
 * 规则执行器接口
 */
public interface IRulesExecutor {

    /**
     * 初始化方法（需要在app启动动作中调用）
     */
    void init();

    /**
     * （异步、惰性）的初始化需要用于判断当前容器的初始化情况
     *
     * @return 容器初始化情况
     */
    InitStateEnum getInitState();

    /**
     * 获取上次检查是否需要加载容器的时间
     *
     * @return 上次检查时间
     */
    long getLastCheckInitTime();

    /**
     * 初始化检测的辅助方法 （作为定时任务调用）
     */
    void checkAccountNeedInit();

    /**
     * 为了确保检测动作有顺序，需要有一个用于更新程序里的检测时间值的方法
     *
     * @param time 时间
     */
    void setLastCheckInitTime(long time);

    /**
     * 获取规则session间交流的接口（规则session对象，规则执行的相关动作都围绕此对象）
     *
     * @param simpleKey 规则key
     * @return 规则session对象实例
     */
    KieSession getKieSession(String simpleKey);

    /**
     * 动态增加规则包并规则内容(供管理平台调用)
     *
     * @param tenantId  租户ID
     * @param accountId 账套ID
     * @param simpleKey 规则key
     */
    void addKBase(final String tenantId, final String accountId, final String simpleKey);

    /**
     * 批量添加包名
     *
     * @param tenantId   租户ID
     * @param accountId  账套ID
     * @param simpleKeys simpleKeys集合
     */
    void addKBaseBatch(String tenantId, String accountId, List<String> simpleKeys);

    /**
     * 更新某个规则包下的规则
     *
     * @param tenantId         租户ID
     * @param accountId        账套ID
     * @param simpleKey        规则key
     * @param ruleDesignIdList 需要新增的规则
     * @return 架数
     */
    int updateRules(String tenantId, String accountId, String simpleKey, List<Long> ruleDesignIdList);

    /**
     * 批量更新某个规则包下的规则
     *
     * @param tenantId  租户ID
     * @param accountId 账套ID
     * @param targetMap UIkey :需要新增的目标规则id List（可能多个）
     * @return 架数
     */
    int updateTargets(String tenantId, String accountId, Map<String, List<Long>> targetMap);

    /**
     * 删除租户下指定规则类型下的规则包
     *
     * @param tenantId    租户ID
     * @param accountId   账套ID
     * @param isTarget    是否目标规则
     * @param designIdMap key:simpleKey value：规则ID
     * @return 删除的规则
     */
    List<Long> removeRules(String tenantId, String accountId, boolean isTarget, Map<String, List<Long>> designIdMap);

    /**
     * 有状态执行（可以依赖于多次或者单次的被调用者进行逻辑）
     */
    void executeStateFul(String simpleKey, SceneObject sceneObject);

    /**
     * 获取规则容器
     */
    KieBase getKBase(String kbaseName);
}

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
     * @param kSessionName 规则session名称
     * @return 规则session对象实例
     */
    KieSession getKieSession(String kSessionName);

    /**
     * 动态增加规则包并规则内容(供管理平台调用)
     *
     * @param packageName   包名
     * @param ruleContent   规则内容
     * @param simpleKeyName 规则类型
     */
    void addKBase(final String packageName, final String ruleContent, final String simpleKeyName);

    /**
     * 批量添加包名
     *
     * @param pkgNme        包名
     * @param simpleKeyName 规则类型
     * @param ruleContents  规则内容
     */
    void addKBaseBatch(String pkgNme, String simpleKeyName, List<String> ruleContents);

    /**
     * 更新某个规则包下的规则
     *
     * @param pkgName       包名
     * @param simpleKeyName 规则类型
     * @param kSessionName  SESSION
     * @param allIdsMap     租户下所有规则
     * @return 架数
     */
    int updateRules(String pkgName, String simpleKeyName, String kSessionName, List<Long> allIdsMap);

    /**
     * 批量更新某个规则包下的规则
     *
     * @param kNaseName 名称
     * @param kSessionName SESSION
     * @param targets 所有信息
     * @return 架数
     */
    int updateTargets(String kNaseName, String kSessionName, Map<String, List<Long>> targets);

    /**
     * 删除租户下指定规则类型下的规则包
     *
     * @param pkgName       包名
     * @param simpleKeyName 类型
     * @param allPK         是否全部
     * @param allIdMap      所有租户
     * @return 删除的规则
     */
    List<Long> removeRules(String pkgName, String simpleKeyName, boolean allPK, Map<String, List<Long>> allIdMap);

    /**
     * 有状态执行（可以依赖于多次或者单次的被调用者进行逻辑）
     */
    void executeStateFul(String kSessionName, SceneObject bizObject);

    /**
     * 获取规则容器
     */
    KieBase getKBase(String kSessionName);
}

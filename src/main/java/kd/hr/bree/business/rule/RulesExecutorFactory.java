/*
 * Picks the executor on every call: RulesExecutorNoMaven2's instance when KBaseSerializerTool
 * reports serialized containers, otherwise RulesExecutorNoMaven's.
 */
package kd.hr.bree.business.rule;

import kd.hr.bree.business.tool.KBaseSerializerTool;

/**
 * 规则执行器的执行器工厂，根据是否使用序列化的规则容器决定执行器的获取
 *
 */
public class RulesExecutorFactory {

    public static IRulesExecutor get(){
        // 使用序列化的规则容器
        if (KBaseSerializerTool.isSerializedKBase()) {
            return RulesExecutorNoMaven2.getInstance();
            // 不使用序列化的规则容器
        } else {
            return RulesExecutorNoMaven.getInstance();
        }
    }

}

/*
 * Load state of the rules executor, and of each account and kbase it loads.
 */
package kd.hr.bree.common.constants;

/**
 * 初始化状态
 */
public enum InitStateEnum {
    NON,
    RUNNING,
    COMPLETE,
    FAILURE
}

/*
 * Stand-in for the host platform's multi base data value: entries that each point to one base
 * data entity.
 */
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
}

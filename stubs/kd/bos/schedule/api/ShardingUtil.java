/*
 * Stand-in for the host platform's scheduler sharding types.
 */
package kd.bos.schedule.api;

public class ShardingUtil {

    private ShardingUtil() {
    }

    public static class BroadcastVO {
    }
}

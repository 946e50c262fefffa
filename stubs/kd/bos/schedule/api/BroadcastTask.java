/*
 * Stand-in for the host platform's broadcast task: a scheduled task run on every node.
 */
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.context.RequestContext;

public interface BroadcastTask {

    void execute(RequestContext requestContext, Map<String, Object> map, ShardingUtil.BroadcastVO broadcastVO);
}

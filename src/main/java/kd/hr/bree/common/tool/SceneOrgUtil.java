/*
 * Organisation paths of a scene: the long number "A!B!C" of an admin org, as the caller handed it
 * in with the scene.
 */
package kd.hr.bree.common.tool;

import java.util.Map;

/**
 * 场景组织工具
 */
public class SceneOrgUtil {

    /**
     * 行政组织的长编码，没有组织时为null
     */
    public String getStructLongNumber(String orgParam, Map<String, Object> inputParams,
                                      Map<String, String> adminOrgLongNumbers, String adminOrgId) {
        return adminOrgId == null ? null : adminOrgLongNumbers.get(adminOrgId);
    }
}

/*
 * Stand-in for the host platform's resource manager: without language packs, a text is the given
 * default.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}

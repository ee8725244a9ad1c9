/* Stand-in for the platform's resource texts (not its code): one language, the text itself. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project) {
        return text;
    }
}

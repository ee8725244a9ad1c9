/* Stand-in for the platform's multi-language text bridge (not its code). */
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String text;
    private final String resourceId;
    private final String project;

    public MultiLangEnumBridge(String text, String resourceId, String project) {
        this.text = text;
        this.resourceId = resourceId;
        this.project = project;
    }

    public String loadKDString() {
        // This stub's ResManager returns the text as given, ignoring resourceId and project,
        // unlike the platform, which looks up the text for the current language.
        return ResManager.loadKDString(text, resourceId, project);
    }
}

/*
 * Builds operation-log entries for an entity and org. The multilingual name and description are
 * turned into text for the current language when the entry is created, and the entry is stamped
 * with the current time.
 */
package kd.fi.cas.helper;

import java.util.Date;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.log.api.AppLogInfo;

public class AppLogHelper {

    public static MultiLangEnumBridge buildMultiLangBridge(String text, String resourceId, String project) {
        return new MultiLangEnumBridge(text, resourceId, project);
    }

    /**
     * 构建一条操作日志，名称和描述按当前语言取出，时间为当前时间
     */
    public static AppLogInfo createAppLog(String entity, Long org, String opKey, MultiLangEnumBridge name, MultiLangEnumBridge description) {
        AppLogInfo info = new AppLogInfo();
        info.setBizObjID(entity);
        info.setOrgID(org);
        info.setOpKey(opKey);
        info.setOpName(name.loadKDString());
        info.setOpDescription(description.loadKDString());
        info.setOpTime(new Date());
        return info;
    }
}

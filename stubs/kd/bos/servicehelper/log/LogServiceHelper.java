/* Stand-in for the platform's app-log service (not its code): writes each entry to standard output. */
package kd.bos.servicehelper.log;

import java.util.List;

import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {
    public static void addBatchLog(List<AppLogInfo> logs) {
        for (AppLogInfo info : logs) {
            System.out.println("[app log] " + info);
        }
    }
}

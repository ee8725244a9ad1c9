/* Stand-in for the platform's app-log entry (not its code). */
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {
    private String bizObjID;
    private Long orgID;
    private String opKey;
    private String opName;
    private String opDescription;
    private Date opTime;

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    @Override
    public String toString() {
        return opTime + " " + bizObjID + " org " + orgID + " " + opKey + " " + opName + ": " + opDescription;
    }
}

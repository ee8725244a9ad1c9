/*
 * Serializable carrier of one close request. The request, form and app identifiers, the caller's
 * encoded context and the org_period entries come from the closeInfo JSON and expose getters only.
 * Orgs, book type, period ids and the close item key are set on the object after it is built. Each
 * per-org result holds this object, so it is serialized along with them.
 */
package kd.fi.cas.consts.closeperiod;

import java.io.Serializable;
import java.util.List;

/**
 * 结账参数：the task reads it from the "closeInfo" JSON, and it travels inside each result.
 */
public class ClosePeriodInfo implements Serializable {

    /**
     * Fixed at 1 so that results serialized to Base64 while carrying this object deserialize as
     * long as the field changes stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String requestId;

    private String formId;

    private String bizapp;

    private String typeFieldName;

    /**
     * Base64 of the caller's RequestContext
     */
    private String requestContextStr;

    /**
     * 每项为 "org_period"
     */
    private List<String> orgAndBookType;

    private List<Long> orgs;

    private Long booktype;

    private Object awaitPeriodId;

    private Object curPeriodId;

    private Object closeitemPK;

    public String getRequestId() {
        return requestId;
    }

    public String getFormId() {
        return formId;
    }

    public String getBizapp() {
        return bizapp;
    }

    public String getTypeFieldName() {
        return typeFieldName;
    }

    public String getRequestContextStr() {
        return requestContextStr;
    }

    public List<String> getOrgAndBookType() {
        return orgAndBookType;
    }

    public void setOrgs(List<Long> orgs) {
        this.orgs = orgs;
    }

    public void setBooktype(Long booktype) {
        this.booktype = booktype;
    }

    public Object getAwaitPeriodId() {
        return awaitPeriodId;
    }

    public void setAwaitPeriodId(Object awaitPeriodId) {
        this.awaitPeriodId = awaitPeriodId;
    }

    public Object getCurPeriodId() {
        return curPeriodId;
    }

    public void setCurPeriodId(Object curPeriodId) {
        this.curPeriodId = curPeriodId;
    }

    public void setCloseitemPK(Object closeitemPK) {
        this.closeitemPK = closeitemPK;
    }
}

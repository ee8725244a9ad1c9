/*
 * Serializable result of closing one org. Org, book type, period, request id and the close
 * parameters are fixed when it is built. Success and hasSuggestion are set later and stay false
 * until then. Results travel as Base64 strings inside a JSON list.
 */
package kd.fi.cas.consts.closeperiod;

import java.io.Serializable;

/**
 * 单个组织的结账结果
 */
public class ClosePeriodResultInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long org;

    private final Long booktype;

    private final Long period;

    private final String requestId;

    /**
     * Held by reference and serialized with the result, so ClosePeriodInfo must remain
     * Serializable.
     */
    private final ClosePeriodInfo closeInfo;

    private boolean success;

    /**
     * 结账成功，但存在仅提示的检查项
     */
    private boolean hasSuggestion;

    public ClosePeriodResultInfo(Long org, Long booktype, Long period, String requestId, ClosePeriodInfo closeInfo) {
        this.org = org;
        this.booktype = booktype;
        this.period = period;
        this.requestId = requestId;
        this.closeInfo = closeInfo;
    }

    public Long getOrg() {
        return org;
    }

    public String getRequestId() {
        return requestId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setHasSuggestion(boolean hasSuggestion) {
        this.hasSuggestion = hasSuggestion;
    }
}

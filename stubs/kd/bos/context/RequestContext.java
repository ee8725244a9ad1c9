/* Stand-in for the platform's request context (not its code): one per thread. */
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    private long orgId;
    private String client;
    private String loginIP;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public long getOrgId() {
        return orgId;
    }

    /** Host side: the org the request runs for. */
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }
}

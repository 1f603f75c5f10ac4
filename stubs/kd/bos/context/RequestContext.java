// Stand-in for the host platform's request context: the caller's tenant, account, user and
// session, bound to the current thread.
package kd.bos.context;

/**
 * A plain bean (fastjson can write it and read it back) bound to the current thread by
 * {@link #set(RequestContext)}. {@link #get()} returns null on a thread where none was set.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId;
    private String tenantCode;
    private String accountId;
    private long currUserId;
    private String userName;
    private String globalSessionId;

    public RequestContext() {
    }

    /**
     * The context bound to the current thread, or null when none was set.
     */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /**
     * Binds the context to the current thread; null unbinds it.
     */
    public static void set(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }
}

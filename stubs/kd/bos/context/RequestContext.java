package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

/**
 * Stand-in for the host platform's {@code kd.bos.context.RequestContext}: who is working (user,
 * login org, account) on the current thread. One context per thread; a new thread starts with a
 * copy of its parent's. The default is user 1, org 1, account 1.
 */
public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
        @Override
        protected RequestContext initialValue() {
            return new RequestContext();
        }

        @Override
        protected RequestContext childValue(RequestContext parent) {
            return parent == null ? new RequestContext() : parent.copy();
        }
    };

    private String userId = "1";
    private long orgId = 1L;
    private String accountId = "1";
    private String traceId = newTraceId();

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        return CURRENT.get();
    }

    /** Makes a copy of the given context the current one of this thread and returns it. */
    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = rc == null ? new RequestContext() : rc.copy();
        CURRENT.set(copy);
        return copy;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    /** The login org id as text. */
    public String getLoginOrg() {
        return String.valueOf(orgId);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    private RequestContext copy() {
        RequestContext copy = new RequestContext();
        copy.userId = userId;
        copy.orgId = orgId;
        copy.accountId = accountId;
        copy.traceId = traceId;
        return copy;
    }

    private static String newTraceId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}

package com.torrenex.agent.base.webservice;

import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.control.AbstractInterceptor;
import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.transaction.TransactionContext;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of targets that track requests carrying a span header (minimal, for the web recorder):
 * subclasses decide whether threads and requests are tracked and handle enter, exit and status.
 * <p>
 * As the target of the servlet probe it receives the calls of {@code HttpServlet.service} (the
 * servlet and its request) and of the response's status setters.
 */
public class RunnableTracker extends AbstractInterceptor {
    protected static final Object[] OBJECTS_NO_PARAMETERS = new Object[0];

    protected final String headerName;
    /** The argument of the header getter: the name of the span header. */
    protected final Object[] headerArguments;
    /** Classes whose calls are not recorded. */
    protected final Set<String> excludedClassNames = new HashSet<String>();

    private final ThreadLocal<Context> contexts = new ThreadLocal<Context>() {
        @Override
        protected Context initialValue() {
            return new Context();
        }
    };

    public RunnableTracker(String headerName) {
        this.headerName = headerName;
        this.headerArguments = new Object[] {headerName};
    }

    /**
     * The request state of a thread: the accessors of its request class, the nesting depth, the
     * transactions and span it started and the status the response was given.
     */
    public static class Context {
        public Bucket bucket;
        public int depth;
        public boolean skipped;
        public long spanId;
        public TransactionContext context;
        public final IdStack transactionIds = new IdStack();
        public int status;

        public void reset() {
            depth = 0;
            skipped = false;
            spanId = 0;
            status = 0;
            transactionIds.clear();
        }
    }

    /**
     * A stack of transaction ids.
     */
    public static class IdStack {
        private long[] ids = new long[4];
        private int size;

        public void clear() {
            size = 0;
        }

        public void push(long id) {
            if (size == ids.length) {
                long[] n = new long[size * 2];
                System.arraycopy(ids, 0, n, 0, size);
                ids = n;
            }
            ids[size++] = id;
        }

        public long pop(long defaultValue) {
            return size == 0 ? defaultValue : ids[--size];
        }

        public long peek(long defaultValue) {
            return size == 0 ? defaultValue : ids[size - 1];
        }
    }

    /**
     * The accessors of a request class: path, query and header.
     */
    public static class Bucket {
        public final Method pathGetter;
        public final Method queryGetter;
        public final Method headerGetter;

        public Bucket(Class requestClass) {
            pathGetter = find(requestClass, "getRequestURI");
            queryGetter = find(requestClass, "getQueryString");
            headerGetter = find(requestClass, "getHeader", String.class);
        }

        public boolean isValid() {
            return pathGetter != null && queryGetter != null && headerGetter != null;
        }

        private static Method find(Class c, String name, Class... parameterTypes) {
            try {
                Method m = c.getMethod(name, parameterTypes);
                if (!Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
                    m.setAccessible(true);
                }
                return m;
            } catch (Throwable t) {
                return null;
            }
        }
    }

    public String getHeaderName() {
        return headerName;
    }

    /**
     * The request state of the calling thread, with its transaction context.
     */
    protected Context getContext() {
        Context c = contexts.get();
        c.context = TransactionContext.current();
        return c;
    }

    protected boolean isThreadTracking() {
        return isTracking();
    }

    protected boolean isRequestTracking() {
        return isTracking();
    }

    protected void enter(Object method, Object protocol) {
    }

    protected void exit(Throwable exception) {
    }

    public void recordStatus(Class cls, Object instance, int status) {
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
                new InterceptedClass("javax/servlet/http/HttpServlet", "service",
                        "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", InterceptedClass.INHERITED),
                new InterceptedClass("jakarta/servlet/http/HttpServlet", "service",
                        "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V", InterceptedClass.INHERITED),
                new InterceptedClass("javax/servlet/http/HttpServletResponse", "setStatus", "(I)V", InterceptedClass.INHERITED),
                new InterceptedClass("javax/servlet/http/HttpServletResponse", "sendError", "(I)V", InterceptedClass.INHERITED),
                new InterceptedClass("javax/servlet/http/HttpServletResponse", "sendError", "(ILjava/lang/String;)V", InterceptedClass.INHERITED),
                new InterceptedClass("jakarta/servlet/http/HttpServletResponse", "setStatus", "(I)V", InterceptedClass.INHERITED),
                new InterceptedClass("jakarta/servlet/http/HttpServletResponse", "sendError", "(I)V", InterceptedClass.INHERITED),
                new InterceptedClass("jakarta/servlet/http/HttpServletResponse", "sendError", "(ILjava/lang/String;)V", InterceptedClass.INHERITED),
        };
    }

    private static boolean isStatus(String methodName) {
        return "setStatus".equals(methodName) || "sendError".equals(methodName);
    }

    @Override
    public void interceptionEnter(ProbeContext context, Object o, Class clazz, String className, String methodName, String signature, Object[] args) {
        if (isStatus(methodName)) {
            if (args != null && args.length > 0 && args[0] instanceof Integer) {
                recordStatus(clazz, o, (Integer) args[0]);
            }
        } else if (isRequestTracking()) {
            enter(o, args != null && args.length > 0 ? args[0] : null);
        }
    }

    @Override
    public void interceptionExit(ProbeContext context, Class clazz, String className, String methodName, String signature, Object returnValue) {
        if (!isStatus(methodName) && isRequestTracking()) {
            exit(null);
        }
    }

    @Override
    public void interceptionExceptionExit(ProbeContext context, Class clazz, String className, String methodName, String signature, Throwable error) {
        if (!isStatus(methodName) && isRequestTracking()) {
            exit(error);
        }
    }
}

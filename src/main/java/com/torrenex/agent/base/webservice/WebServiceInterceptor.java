/*
 * Traces web service calls made by JAX-WS (the JDK-internal and standalone reference stacks),
 * Axis2 and CXF clients, and reads incoming calls on the JDK HTTP server endpoint.
 * getInterceptionMethods declares which library methods are intercepted, and hook routes each
 * interception by its key into the methods of this class. Each thread keeps a ThreadState whose
 * stack receives one entry per enter hook and loses one per exit hook. Hooks on the HTTP layer
 * peek at the top CallState to write the tracking header into the outgoing request. Asynchronous
 * calls leave their ticket in pendingAsyncCalls, and the thread that later runs the fiber or
 * worker takes it back out. createDispatch and getPort fill serviceNames, which the call hooks
 * then use to name spans.
 */
package com.torrenex.agent.base.webservice;

import com.torrenex.agent.base.api.probe.model.AdviceHandler;
import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.control.AbstractInterceptor;
import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.probe.ProbeStats;
import com.torrenex.agent.base.probe.annotation.Hook;
import com.torrenex.agent.base.probe.annotation.Hooks;
import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.base.probe.ProbeRecorder;
import com.torrenex.agent.base.probe.data.ProbeMetaData;
import com.torrenex.agent.base.snapshot.SpanContext;
import com.torrenex.agent.base.control.record.CallRecord;
import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.base.instrumentation.HookTarget;
import com.torrenex.agent.base.control.tracking.WebServiceClientProbe;
import com.torrenex.agent.base.util.collection.CallQueue;
import com.google.common.collect.MapMaker;
import com.torrenex.agent.base.reflect.MemberAccessBase;
import com.torrenex.agent.base.util.reflect.MemberInvoker;
import com.torrenex.agent.base.reflect.MethodInfo;
import com.torrenex.agent.base.reflect.ReflectionHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.xml.namespace.QName;

/**
 * Probe to trace WebService calls.
 */
@Hooks(hooks = {@Hook(name = "addHeader", flags = 6144) })
public class WebServiceInterceptor extends AbstractInterceptor implements HookTarget, WebServiceClientProbe {

	// Stack entry for a server-side request. id stays 0 when no incoming tracking header matched,
	// and handleExit then leaves the tracker untouched.
	private static class SpanId {
		public long id;
	}
	
	/**
	 * HTTP Header used to pass the client state.
	 */
	public static final String CLIENT_STATE_HEADER = "X-ejt-ws-cs";
	
	public static final String PAYLOAD_HEADER = "X-ejt-pws";
	
	// Kind indexes shared by the metrics, CallState.kind and the label lookup; they follow the
	// order given to setKindNames, so 0 is "Synchronous" and 1 is "Asynchronous".
	private static final int SYNC_KIND = 0;
	private static final int ASYNC_KIND = 1;

	// Owner class and method names used by the service-name interceptions below.
	private static final String SERVICE_CLASS_NAME = "javax/xml/ws/Service";
	private static final String GET_PORT_METHOD = "getPort";
	private static final String CREATE_DISPATCH_METHOD = "createDispatch";
	private static final String INVOKE_ASYNC_METHOD = "invokeAsync";
	private static final String INVOKE_METHOD = "invoke";

	// Maps a port or Dispatch object to the text of its Service's name. Guava weak keys compare by
	// identity and let an entry disappear once its proxy is collected.
	private final Map<Object, String> serviceNames = 
			new MapMaker().weakKeys().makeMap();
	// Carries a tracking ticket from the thread that starts an async call to the thread that
	// completes it. The key is an Axis2 operation client or a JAX-WS Packet, and each entry is
	// removed when it is picked up.
	private final Map<Object, ProbeControl.Ticket> pendingAsyncCalls = 
		new MapMaker().weakKeys().makeMap();

	
	/**
	 * Per-thread call state.
	 */
	private final ThreadLocal<ThreadState> threadState = new ThreadLocal<ThreadState>() {
		// Called lazily through initialValue, so each thread gets its own ThreadState bound to
		// this probe on its first get.
		protected ThreadState createState() {
			return new ThreadState(WebServiceInterceptor.this);
		}

		@Override
		protected ThreadState initialValue() {
			return createState();
		}
	};
	// Used both to read the incoming tracking header on the server side and to write the outgoing
	// one on client calls.
	private final String headerName;

	/**
	 * Creates a probe using the default client state header.
	 */
	public WebServiceInterceptor() {
		headerName = CLIENT_STATE_HEADER;
	}

	/**
	 * Creates a probe with a custom header name.
	 */
	public WebServiceInterceptor(final String headerName) {
		this.headerName = headerName;
	}
	
	// Builds a fixed list of interceptions and then appends entries for each supported stack. The
	// MessageHeader entry is added only under a condition. entryArgs and exitArgs give the
	// argument indexes forwarded to the hook methods.
	public InterceptionMethod[] getInterceptionMethods() {
		final List<InterceptionMethod> interceptors = new ArrayList<InterceptionMethod>(Arrays.asList(new InterceptedClass[] {
				/*
				 * Generic interceptions
				 */
				// Register service name
				new InterceptedClass(SERVICE_CLASS_NAME, CREATE_DISPATCH_METHOD, 
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;" + 
						"Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;",
						70656).hook("createDispatch"),
				new InterceptedClass(SERVICE_CLASS_NAME, CREATE_DISPATCH_METHOD, 
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;" + 
						"Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
						70656).hook("createDispatch"),
				new InterceptedClass(SERVICE_CLASS_NAME, CREATE_DISPATCH_METHOD, 
						"(Ljavax/xml/ws/EndpointReference;Ljava/lang/Class;" +
						"Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
						70656).hook("createDispatch"),
				new InterceptedClass(SERVICE_CLASS_NAME, CREATE_DISPATCH_METHOD, 
						"(Ljavax/xml/namespace/QName;Ljavax/xml/bind/JAXBContext;" + 
						"Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;",
						70656).hook("createDispatch"),
				new InterceptedClass(SERVICE_CLASS_NAME, CREATE_DISPATCH_METHOD, 
						"(Ljavax/xml/namespace/QName;Ljavax/xml/bind/JAXBContext;" + 
						"Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
						70656).hook("createDispatch"),
				new InterceptedClass(SERVICE_CLASS_NAME, CREATE_DISPATCH_METHOD, 
						"(Ljavax/xml/ws/EndpointReference;Ljavax/xml/bind/JAXBContext;" +
						"Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
						70656).hook("createDispatch"),
				new InterceptedClass(SERVICE_CLASS_NAME, GET_PORT_METHOD, 
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;)Ljava/lang/Object;",
						70656).exitArgs(new int[] { 1 }).hook(GET_PORT_METHOD),
				new InterceptedClass(SERVICE_CLASS_NAME, GET_PORT_METHOD, 
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;" + 
						"[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;",
						70656).exitArgs(new int[] { 1 }).hook(GET_PORT_METHOD),
				new InterceptedClass(SERVICE_CLASS_NAME, GET_PORT_METHOD, 
						"(Ljava/lang/Class;)Ljava/lang/Object;", 70656).exitArgs(new int[] { 0 }).hook(GET_PORT_METHOD),
				new InterceptedClass(SERVICE_CLASS_NAME, GET_PORT_METHOD, 
						"(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;",
						70656).exitArgs(new int[] { 0 }).hook(GET_PORT_METHOD),
				new InterceptedClass("javax/xml/ws/EndpointReference", GET_PORT_METHOD, 
						"(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;",
						70656).exitArgs(new int[] { 0 }).hook(GET_PORT_METHOD),
				// HTTP call
				new InterceptedClass("org/apache/commons/httpclient/HttpClient", "executeMethod",
						"(Lorg/apache/commons/httpclient/HostConfiguration;" + 
						"Lorg/apache/commons/httpclient/HttpMethod;" + 
						"Lorg/apache/commons/httpclient/HttpState;)I", 
						6144).hook("executeHttp").entryArgs(new int[] { 1 }),

				// HTTP call, commons HttpClient 4
				new InterceptedClass("org.apache.http.impl.client.AbstractHttpClient", "execute",
						"(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;" +
						"Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;", 
						6144).hook("executeHttp4").entryArgs(new int[] { 1 }),
				new InterceptedClass("org.apache.http.impl.client.AbstractHttpClient", "doExecute",
						"(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;" +
						"Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;", 
						6144).hook("executeHttp4").entryArgs(new int[] { 1 }),
				new InterceptedClass("org.apache.http.impl.client.MinimalHttpClient", "doExecute",
						"(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;" +
						"Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;", 
						6144).hook("executeHttp4").entryArgs(new int[] { 1 }),
				new InterceptedClass("org.apache.http.impl.client.InternalHttpClient", "doExecute",
						"(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;" +
						"Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;", 
						6144).hook("executeHttp4").entryArgs(new int[] { 1 }),
				// Server side request handling
				new InterceptedClass("com/sun/xml/internal/ws/transport/http/server/WSHttpHandler", "handle", 
					"(Lcom/sun/net/httpserver/HttpExchange;)V", 
					16384).hook("handle").entryArgs(new int[] { 0 }),

		}));
		// The JDK MessageHeader.print hook, which feeds addHeader, is registered only when the
		// recorder is not a ProbeRecorder.
		if (!(contextImpl.getRecorder() instanceof ProbeRecorder)) {
			interceptors.add(new InterceptedClass(
					"sun/net/www/MessageHeader", "print", "(Ljava/io/PrintStream;)V",
					6144).hook("addHeader"));
		}
		/* JAX-WS RI client transport */
		interceptors.add(
				new InterceptedClass(
						"com.sun.xml.internal.ws.transport.http.client.HttpClientTransport", "<init>",
						"(Lcom/sun/xml/internal/ws/api/message/Packet;Ljava/util/Map;)V", 
						6144).hook("initClientTransport").entryArgs(new int[] { 1 })
		);
		// The same constructor hook as above, for the standalone JAX-WS package. Argument 1 is the
		// header Map that initClientTransport writes into.
		interceptors.add(
				new InterceptedClass(
						"com.sun.xml.ws.transport.http.client.HttpClientTransport", "<init>",
						"(Lcom/sun/xml/ws/api/message/Packet;Ljava/util/Map;)V", 
						6144).hook("initClientTransport").entryArgs(new int[] { 1 })
		);
		/* 
		 * Axis2 java interceptions
		 */
		interceptors.add(new InterceptedClass("org.apache.axis2.client.OperationClient", "execute", "(Z)V" , 
				16640)
			.hook( "axisExecute").entryArgs(new int[] { 0 }));
		// The worker has no entry arguments. axisNonBlockingEnter gets the worker object itself
		// and reads its enclosing operation client from it.
		interceptors.add(new InterceptedClass("org.apache.axis2.description.OutInAxisOperationClient$NonBlockingInvocationWorker", "run", "()V" , 
				16640)
				.hook( "axisNonBlocking"));

		/* JAX-WS java interceptions */
		interceptors.addAll(Arrays.asList(dispatchInterceptors("com/sun/xml/internal/ws/client/sei/SEIStub",
				"com/sun/xml/internal/ws/client/dispatch/DispatchImpl")));
		// Each JAX-WS stack gets the same five interceptions: the SEI proxy handler, invoke,
		// invokeOneWay and the two invokeAsync overloads.
		interceptors.addAll(Arrays.asList(dispatchInterceptors("com/sun/xml/ws/client/sei/SEIStub",
				"com/sun/xml/ws/client/dispatch/DispatchImpl")));
		interceptors.addAll(Arrays.asList(dispatchInterceptors("org/apache/axis2/jaxws/client/proxy/JAXWSProxyHandler",
				"org/apache/axis2/jaxws/client/dispatch/BaseDispatch")));
		interceptors.addAll(Arrays.asList(dispatchInterceptors("org/apache/cxf/jaxws/JaxWsClientProxy",
				"org/apache/cxf/jaxws/DispatchImpl")));
		// Metro async support for the JDK-internal and the standalone packages. The prefixes must
		// contain "/client/", as asyncInterceptors requires.
		interceptors.addAll(Arrays.asList(asyncInterceptors("com/sun/xml/internal/ws/client/Stub",
				"com/sun/xml/internal/ws/api/pipe/Fiber")));
		interceptors.addAll(Arrays.asList(asyncInterceptors("com/sun/xml/ws/client/Stub",
				"com/sun/xml/ws/api/pipe/Fiber")));
		
		// Argument 0 of the CXF async producer constructor is the CXFHttpRequest. It reaches
		// cxfInitAsync as headers, and setHeader is then resolved on it.
		interceptors.add(new InterceptedClass("org.apache.cxf.transport.http.asyncclient.CXFHttpAsyncRequestProducer", "<init>", 
				"(" + 
				"Lorg/apache/cxf/transport/http/asyncclient/CXFHttpRequest;" +
				"Lorg/apache/cxf/transport/http/asyncclient/SharedOutputBuffer;)V"
				, 6144)
				.hook("cxfInitAsync").entryArgs(new int[] { 0 }));


		// Collects both the fixed entries and the appended ones into the array the framework
		// expects.
		return interceptors.toArray(new InterceptionMethod[interceptors.size()]);
	}

	// Builds the interceptions shared by one proxy-handler class and one Dispatch implementation.
	// invocationHandler forwards arguments 0 and 1 of InvocationHandler.invoke, which are the
	// proxy and the Method.
	private InterceptionMethod[] dispatchInterceptors(final String stubClass,
			final String dispatchClass) {
		return new InterceptionMethod[] {
				// SEI InvocationHandler
				new InterceptedClass(stubClass, "invoke",
						"(Ljava/lang/Object;Ljava/lang/reflect/Method;" + 
						"[Ljava/lang/Object;)Ljava/lang/Object;",
						16640).hook("invocationHandler").entryArgs(0, 1),
				// Dispatch<Object> invoke
				new InterceptedClass(dispatchClass, "invoke",
						"(Ljava/lang/Object;)Ljava/lang/Object;",
						16640).hook("invoke_invoke"),
				new InterceptedClass(dispatchClass, "invokeOneWay",
						"(Ljava/lang/Object;)V",
						16640).hook("invoke_invokeOneWay"),
				// Asynchronous dispatch
				new InterceptedClass(dispatchClass, INVOKE_ASYNC_METHOD,
						"(Ljava/lang/Object;)Ljavax/xml/ws/Response;",
						16640).hook(INVOKE_ASYNC_METHOD), 
				new InterceptedClass(dispatchClass, INVOKE_ASYNC_METHOD,
						"(Ljava/lang/Object;Ljavax/xml/ws/AsyncHandler;)Ljava/util/concurrent/Future;", 
						16640).hook(INVOKE_ASYNC_METHOD)
						};
	}
	
	private InterceptionMethod[] asyncInterceptors(final String stubClass,
			final String fiberClass) {
		// Takes the package root in front of "/client/", so "com/sun/xml/ws/client/Stub" gives
		// "com/sun/xml/ws", and builds the descriptors from it. If a name has no "/client/",
		// indexOf returns -1 and substring throws.
		final String ws = stubClass.substring(0, stubClass.indexOf("/client/"));
		// The Packet is argument 0 in the first processAsync overload and argument 1 in the
		// second, so in both cases javaProcessAsync receives the Packet as its third parameter.
		return new InterceptionMethod[] {
				/*
				 * Metro async interception
				 */
				// Packet that is sent async
				new InterceptedClass(
						stubClass,
						"processAsync",
						"(L" + ws + "/api/message/Packet;" + 
						"L" + ws + "/client/RequestContext;" +
						"L" + ws + "/api/pipe/Fiber$CompletionCallback;)V",
						6144).hook("javaProcessAsync").entryArgs(new int[] { 0 }),

				new InterceptedClass(
						stubClass,
						"processAsync",
						"(L" + ws + "/client/AsyncResponseImpl;" + 
						"L" + ws + "/api/message/Packet;" +
						"L" + ws + "/client/RequestContext;" +
						"L" + ws + "/api/pipe/Fiber$CompletionCallback;)V",
						6144).hook("javaProcessAsync").entryArgs(new int[] { 1 }),
				// Fiber is run
				new InterceptedClass(
						fiberClass, "run", "()V",
						16640)
						.hook("javaFiberRun"),

		};
	}
	
	// Every interception lands here and is routed by its key name through HookTarget.Invoker to
	// the matching method of this class.
	public void hook(int phase, String key, boolean explicitArgs, Object[] values) throws Throwable {
		HookTarget.Invoker.invokeByName(this, phase, key, values);
	}

	@Override
	public AdviceHandler getMetaData() {
		// Registers one count metric per kind and an average duration for synchronous calls only.
		// The kind labels set here are also used as span name prefixes through
		// getLabel(ASYNC_KIND).
		ProbeMetaData m = (ProbeMetaData) AdviceHandler.create("Web Services").enableSpying(true).enableTracking(true).enablePayloads(true);

		m.addGroup("Web Service Calls");
		m.addCountMetric("Synchronous Calls", new int[] { SYNC_KIND }, "sc", false);
		m.addCountMetric("Asynchronous Calls", new int[] { ASYNC_KIND }, "ac", false);

		m.addGroup("Call Duration");
		m.addAverageMetric("Average Synchronous Call Duration", new int[] { SYNC_KIND }, "sd", false);

		m.setKindNames(new String[] { "Synchronous", "Asynchronous" });
		m.setKindsEnabled(true);

		return m;
	}

	
	/**
	 * Hook to record web service name.
	 */
	public void createDispatch(final Object holder, final Class owner, final Object name) {
		recordServiceName(name, holder);
	}

	/**
	 * Hook to record web service name.
	 */
	public void getPort(final Object holder, final Class owner, final Object name, final Class iface) {
		// After recording the name, it registers the port's runtime class under its interface
		// name, once per class as allowed by shouldRegister. Both holder and iface must be
		// non-null.
		recordServiceName(name, holder);

		if (holder != null && iface != null) {
			final Class ns = holder.getClass();
			ProbeStats stats = contextImpl.getStats();
			if (stats.shouldRegister(ns, 12)) {
				stats.register(ns, ns.getName(), iface.getName(), 12);
			}
		}
	}
	

	/**
	 * Hook at the end of server side request handling.
	 */
	public void handleExit(final Class owner) {
		// Pops the single entry pushed by handleEnter and clears the tracker value only when an
		// incoming id was found. An empty stack is ignored.
		ThreadState state = threadState();
		if (!state.stateByTarget.isEmpty()) {
			Object top = state.stateByTarget.pop();
			if (top instanceof SpanId) {
				SpanId id = (SpanId) top;
				if (id.id != 0) {
					state.tracker.setValue(id.id, null);
				}
			}
		}
	}
	
	/**
	 * Hook to record intercepted request.
	 */
	public void handleEnter(final Class owner, final Object target, Object request) {
		// A SpanId is pushed even when tracking is off or no header is present, so the pop in
		// handleExit always has an entry to remove.
		ThreadState state = threadState();

		SpanId id = new SpanId();
		if (isTracking()) {
			if (request != null) {
				// Expects the headers as a Map whose values are lists, as
				// com.sun.net.httpserver.Headers provides. Only the first value of the tracking
				// header is parsed.
				Object headers = state.getHeaders(request);
				if (headers instanceof Map) {
					Object hdr = ((Map) headers).get(headerName);
					if (hdr instanceof List) {
						List lhdr = (List) hdr;
						if (!lhdr.isEmpty()) {
							Object ho = lhdr.get(0);
							if (ho != null) {
								SpanContext sc = SpanContext.parse(ho.toString());
								if (sc != null) {
									id.id = state.tracker.lookupIdFor(sc, 4);
								}
							}
						}
					}
				}
			}
		}
		state.stateByTarget.push(id);
	}

	// Records a name only when object is a javax.xml.ws.Service and target is non-null, with
	// target as the map key. The Service class and getServiceName are resolved once per thread
	// through the loader of the first object. Any Throwable is swallowed so the intercepted call
	// never sees it.
	private void recordServiceName(final Object object, final Object target) {
		try {
			if (object != null) {
				ThreadState state = threadState();
				if (state.serviceClass == null) {
					state.serviceClass = Class.forName("javax.xml.ws.Service", true, object.getClass().getClassLoader());
				}
				if (state.getServiceNameMethod == null) {
					state.getServiceNameMethod = ReflectionHelper.findMethodFromClass(
							state.serviceClass, "getServiceName");
				}
				if (target != null && state.serviceClass.isInstance(object)) {
					Object result = state.getServiceNameMethod.invoke(object);
					if (result != null) {
						serviceNames.put(target, result.toString());
					}
				}
			}
		} catch (Throwable t) {
			// ignore problems, it is unlikely but possible...
		}
	}

	
	/**
	 * Hook to record add header.
	 */
	public void addHeader(final Class owner, final Object headers) {
		// Adds the header only while the top stack entry is an outbound CallState that holds a
		// ticket. add(String, String) is resolved on the first headers class seen by the thread
		// and then reused.
		if (isTracking()) {
			ThreadState state = threadState();
			if (!state.stateByTarget.isEmpty()) {
				Object top = state.stateByTarget.peek();
				if (top instanceof CallState) {
					CallState call = (CallState) top;
					if (call.handle != null) {
						if (state.addHeaderMethod == null) {
							state.addHeaderMethod = ReflectionHelper.findMethodFromClass(headers.getClass(), "add", 
									String.class, String.class);
						}
						state.addHeaderMethod.invoke(headers, headerName, call.handle.toHeaderValue());
					}
				}
			}
		}
	}

	/**
	 * Hook to record add header.
	 */
	public void initClientTransport(final Class owner, final Object target, final Map<String, List<String>> headers) {
		// Puts a new single-element list under headerName, which replaces any value already there.
		// A null map or a call without a ticket is skipped.
		if (headers != null) {
			if (isTracking()) {
				ThreadState state = threadState();
				if (!state.stateByTarget.isEmpty()) {
					Object top = state.stateByTarget.peek();
					if (top instanceof CallState) {
						CallState call = (CallState) top;
						if (call.handle != null) {
							List<String> header = new ArrayList<String>(1);
							header.add(call.handle.toHeaderValue());
							headers.put(headerName, header);
						}
					}
				}
			}
		}
	}

	/**
	 * Hook to record add header.
	 */
	public void executeHttp(final Class owner, final Object target, final Object headers) {
		// Commons HttpClient 3: the header is set on the HttpMethod argument through its
		// setRequestHeader.
		if (headers != null) {
			if (isTracking()) {
				ThreadState state = threadState();
				if (!state.stateByTarget.isEmpty()) {
					Object top = state.stateByTarget.peek();
					if (top instanceof CallState) {
						CallState call = (CallState) top;
						if (call.handle != null) {
							state.setRequestHeader(headers, headerName, call.handle.toHeaderValue());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Hook to record add header. 
	 */
	public void executeHttp4(final Class owner, final Object target, final Object headers) {
		// HttpClient 4: the request argument gets the header through addTrackingHeader.
		if (headers != null) {
			if (isTracking()) {
				ThreadState state = threadState();
				if (!state.stateByTarget.isEmpty()) {
					Object top = state.stateByTarget.peek();
					if (top instanceof CallState) {
						addTrackingHeader(headers, state, (CallState) top);
					}
				}
			}
		}
	}
	
	
	/**
	 * Hook to record add header.
	 */
	public void addTrackingHeader(final Object headers, final ThreadState state, final CallState call) {
		// Calls with no ticket, such as calls made while only spying, get no header.
		if (call.handle != null) {
			state.setHeader(headers, headerName, call.handle.toHeaderValue());
		}
	}
	
	// Only the outermost call gets a span or a ticket. When a CallState is already on top, an
	// empty CallState is pushed, so the exit still pops one entry but nothing is recorded for it.
	public void invocationHandlerEnter(final Class owner, final Object holder, final Object arg, final Method key) {
		CallState call = new CallState();
		boolean spying = contextImpl.isSpying();
		boolean tracking = isTracking();
		ThreadState state = threadState();
		CallQueue queue = state.stateByTarget;

		if ((spying || tracking) && (queue.isEmpty() || !(queue.peek() instanceof CallState))) {
			if (spying) {
				String svc = serviceNames.get(arg);
				String sfx = "";
				// Methods returning a Future subtype get the async label as a prefix. If
				// serviceNames holds "{urn:calc}Calc", method add is named "{urn:calc}Calc.add"
				// plus any prefix; otherwise the declaring class name and the method name are
				// used.
				if (key.getReturnType() != null && Future.class.isAssignableFrom(key.getReturnType())) {
					sfx = metaData.getKinds().getLabel(ASYNC_KIND);
				}
				if (svc != null) {
					call.span = new CallSpan(contextImpl, sfx
						+ svc + "." + key.getName());
				} else {
					call.span = new CallSpan(contextImpl, sfx + qualifiedName(key));
				}
			}

			if (tracking) {
				// The tracking test requires Future exactly or a type named javax.xml.ws.Response,
				// while the spying test accepts any Future subtype. kind is never set here, so it
				// stays SYNC_KIND.
				boolean async = 
					key.getReturnType() == Future.class ||
					key.getReturnType().getName().equals("javax.xml.ws.Response");
				call.handle = state.tracker.createEntry(owner.getName(), 
						INVOKE_METHOD, async);
			}
		}
		queue.push(call);
	}

	
	public void invocationHandlerExit(final Class clazz) {
		finishCurrentCall();
	}

	
	public void invokeEnter(final String methodName, final Class owner, final Object holder) {
		beginCallWithFlag(methodName, owner, holder, false);
	}

	
	public void invokeExit(final String methodName, final Class owner) {
		finishCurrentCall();
	}

	
	public void invokeAsyncEnter(final Class owner, final Object holder) {
		beginCallWithFlag(INVOKE_ASYNC_METHOD, owner, holder, true);
	}
	
	
	public void invokeAsyncExit(final Class owner) {
		finishCurrentCall();
	}
	
	// Shared by invoke and invokeAsync. The outermost call gets a span only when its holder has a
	// recorded service name, and it gets a new ticket when tracking.
	public void beginCallWithFlag(final String methodName, final Class owner, final Object holder, final boolean asySync) {
		CallState call = new CallState();
		boolean spying = contextImpl.isSpying();
		boolean tracking = isTracking();

		ThreadState state = threadState();
		CallQueue queue = state.stateByTarget;
		
		if (spying || tracking) {

			if (queue.isEmpty() || !(queue.peek() instanceof CallState)) {
				if (spying) {
					String svc = serviceNames.get(holder);
					if (svc != null) {
						String sfx = "";
						if (asySync) {
							sfx = metaData.getKinds().getLabel(ASYNC_KIND);
						}
						call.span = new CallSpan(contextImpl, sfx + svc);
						call.kind = asySync ? ASYNC_KIND : SYNC_KIND;
					}
				}

				if (tracking) {
					call.handle = state.tracker.createEntry(owner.getName(), 
						methodName, asySync);
				}
			} else {
				// A nested call borrows the outer ticket and is marked async, so finishCurrentCall
				// does not flush it; only the outer call, which owns the ticket, flushes.
				if (tracking) {
					call.handle = ((CallState) queue.peek()).handle;
					call.async = true;
				}
			}
		}
		queue.push(call);
	}

	
	// Names the span from the client's axisOp field: its operation QName and its service name with
	// trailing digits removed. For example, service "Calc_12" with operation {urn:c}add gives
	// "{urn:c}Calc.add", with the async prefix when sync is false.
	public void axisExecuteEnter(final Class owner, final Object holder, boolean sync) {
		CallState call = new CallState();
		boolean spying = contextImpl.isSpying();
		boolean tracking = isTracking();

		ThreadState state = threadState();
		CallQueue queue = state.stateByTarget;
		
		if (spying || tracking) {

			if (queue.isEmpty() || !(queue.peek() instanceof CallState)) {
				if (spying && holder != null) {
					QName opName = null;
					String serviceName = null;
					// Get the axis operation of the client
					final Object axisOp = state.getAxisOp(owner, holder);
					
					if (axisOp != null) {
						// operation name and name of its axis service
						Object result = state.getOperationName(axisOp);
						if (result instanceof QName) {
							opName = (QName) result;
							
							Object svo = state.getAxisServiceName(axisOp);
							if (svo instanceof String) {
								String name = (String) svo;
								serviceName = stripTrailingDigits(name);
							}
						}
					}
						
					if (opName != null) {
						// Log call
						String sfx = "";
						if (!sync) {
							sfx = metaData.getKinds().getLabel(ASYNC_KIND);
						}

						String spn;
						// Without a usable service name, the QName's own text is used, which is
						// its namespace in braces followed by its local part.
						if (serviceName == null) {
							spn = sfx + opName;
						} else {
							if (opName.getNamespaceURI() != null && opName.getNamespaceURI().length() != 0) {
								spn = sfx + "{" + opName.getNamespaceURI() + "}" + serviceName 
										+ "." + opName.getLocalPart();
							} else {
								spn = sfx + serviceName
										+ "." + opName.getLocalPart();
							}
						}
						call.span = new CallSpan(contextImpl, spn);
						call.kind = sync ? SYNC_KIND : ASYNC_KIND;
					}
				}

				if (tracking) {
					call.handle = state.tracker.createEntry(owner.getName(), 
							"execute", !sync);
				}
			} else {
				if (tracking) {
					call.handle = ((CallState) queue.peek()).handle;
					call.async = true;
				}
			}
			// The ticket is parked under the client object only for OutInAxisOperationClient,
			// whose NonBlockingInvocationWorker later looks it up through its enclosing instance.
			if (!sync && tracking && call.handle != null && holder != null) {
				if (holder.getClass().getName().equals("org.apache.axis2.description.OutInAxisOperationClient")) {
					pendingAsyncCalls.put(holder, call.handle);
				}
			}
		}
		queue.push(call);
	}

	// Runs on the worker thread. It removes the parked ticket, so each ticket is handed over at
	// most once, and marks it async so the exit does not flush it. An entry is pushed even when
	// nothing is found.
	public void axisNonBlockingEnter(final Class clazz, final Object worker) {
		CallState call = new CallState();
		boolean tracking = isTracking();

		ThreadState state = threadState();
		CallQueue queue = state.stateByTarget;
		
		if (tracking) {
			if (worker != null) {
				Object outer = state.getOuter(clazz, worker);
				if (outer != null) {
					call.handle = pendingAsyncCalls.remove(outer);
					call.async = true;
				}
			}
		} 
		queue.push(call);
	}
	
	public void axisExecuteExit(final Class owner) {
		finishCurrentCall();
	}

	// Walks back over digits and underscores: "Calc_12" gives "Calc" and "Calc" stays as it is. A
	// name made only of such characters, or an empty name, gives null.
	private String stripTrailingDigits(final String name) {
		for (int n=name.length()-1; n>=0; n--) {
			char ch = name.charAt(n);
			if (ch != '_' && (ch < '0' || ch > '9')) {
				return name.substring(0, n+1);
			}
		}

		return null;
	}


	public void axisNonBlockingExit(final Class owner) {
		finishCurrentCall();
	}

	// Pops one entry for any exit hook. A CallState reports its span and kind, and the tracker is
	// flushed only for a call that owns its ticket, meaning a non-null handle that is not async.
	// Any other popped entry is dropped.
	private void finishCurrentCall() {
		ThreadState state = threadState();
		CallQueue queue = state.stateByTarget;

		if (!queue.isEmpty()) {
			Object st = queue.pop();
			if (st instanceof CallState) {
				CallState call = (CallState) st;
				recordPayload(state.tracker, call.span, call.kind);
				if (call.handle != null && !call.async) {
					state.tracker.flush();
				}
			}
		}
	}

	/**
	 * Hook to add the tracking header to an asynchronous CXF request.
	 */
	public void cxfInitAsync(final Class owner, final Object target, final Object headers) {
		// Runs while the call that started the CXF async send is still on the stack, so the
		// request gets that call's ticket.
		if (headers != null) {
			boolean tracking = isTracking();
			ThreadState state = threadState();
			CallQueue queue = state.stateByTarget;

			if (tracking && !queue.isEmpty()) {
				Object top = queue.peek();
				if (top instanceof CallState) {
					CallState call = (CallState) top;
					addTrackingHeader(headers, state, call);
				}
			}
		}
	}

	/**
	 * Hook to remember the current call for an asynchronously sent packet.
	 */
	public void javaProcessAsync(final Class owner, final Object target, final Object headers) {
		// Runs on the calling thread while the outer CallState is still on top of the stack.
		boolean tracking = isTracking();
		ThreadState state = threadState();
		CallQueue queue = state.stateByTarget;

		if (tracking && !queue.isEmpty()) {
			Object top = queue.peek();
			if (top instanceof CallState) {
				CallState call = (CallState) top;
				// The packet is the key that javaFiberRunEnter later gets back from
				// Fiber.getPacket; nothing is stored when the top call has no ticket.
				if (call.handle != null) {
					pendingAsyncCalls.put(headers, call.handle);
				}
			}
		}
	}


	// Runs on the thread that executes the fiber. getPacket is resolved on the fiber class once
	// per thread.
	public void javaFiberRunEnter(final Class owner, final Object fiber) {
		CallState call = new CallState();
		boolean tracking = isTracking();

		ThreadState state = threadState();
		CallQueue queue = state.stateByTarget;

		if (tracking) {
			// If there is a call on the stack (i.e. we're in an async response
			// callback)
			// we don't do anything - we supress the call.
			if (queue.isEmpty()) {
				if (state.getPacketMethod == null) {
					state.getPacketMethod = ReflectionHelper.findMethodFromClass(
							owner, "getPacket");
				}
				Object getPacket = state.getPacketMethod.invoke(fiber);
				if (getPacket != null) {
					// When no ticket was parked for this Packet, remove returns null and the
					// pushed call carries no ticket.
					call.handle = pendingAsyncCalls.remove(getPacket);
					call.async = true;
				}
			}
		}
		queue.push(call);
	}


	public void javaFiberRunExit(final Class owner) {
		finishCurrentCall();
	}
	
	// Returns the calling thread's state, creating it on first use.
	private ThreadState threadState() {
		return threadState.get();
	}

	// Caches reflective members. Each field starts at the noMethod or noField value and is
	// replaced by the lookup helpers. The fb flag is passed through to invoke and read as given.
	static class ReflectiveAccessor extends MemberAccessBase {
		
		private Method setRequestHeaderMethod = noMethod;
		private Method setHeaderMethod = noMethod;
		private Method getRequestHeadersMethod = noMethod;
		private Field axisOpField = noField;
		private Method getAxisServiceMethod = noMethod;
		private Method getServiceNameMethod = noMethod;
		private Method getOperationNameMethod = noMethod;
		private Field outerThisField = noField;
		
		public Object getRequestHeaders(boolean fb, final Object sender) {
			getRequestHeadersMethod = lookupPublicMethod(getRequestHeadersMethod, sender.getClass(),
				 "getRequestHeaders");
			return invoke(fb, getRequestHeadersMethod, sender);
		}

		public void setRequestHeader(boolean fb, final Object sender, String headerName, String hExt) {
			setRequestHeaderMethod = lookupMethod(setRequestHeaderMethod, sender.getClass(),
				"setRequestHeader", String.class, String.class);
			invoke(fb, setRequestHeaderMethod, sender, headerName, hExt);
		}

		/**
		 * Looks up setHeader once: on the org.apache.http.HttpMessage type when the sender's class
		 * has it, and otherwise on the sender's class.
		 */
		public void setHeader(boolean fb, final Object sender, String headerName, String hExt) {
			if (setHeaderMethod == noMethod) {
				MethodInfo mi = ReflectionHelper.findClassFromClass(sender.getClass(), "org.apache.http.HttpMessage");
				setHeaderMethod = ReflectionHelper.findMethodFromClass(
						mi.type != null ? mi.type : sender.getClass(), 
						"setHeader", String.class, String.class).method;
			}
			invoke(fb, setHeaderMethod, sender, headerName, hExt);
		}

		public Object getAxisOp(boolean fb, final Class clazz, Object self) {
			axisOpField = lookupField(axisOpField, clazz, "axisOp");
			return read(fb, axisOpField, self);
		}

		public Object getOperationName(boolean fb, final Object op) {
			getOperationNameMethod = lookupMethod(getOperationNameMethod, op.getClass(), "getName");
			return invoke(fb, getOperationNameMethod, op);
		}

		/**
		 * Two steps, getAxisService followed by getName. It returns null when the operation has no
		 * service.
		 */
		public Object getAxisServiceName(boolean fb, final Object svc) {
			getAxisServiceMethod = lookupMethod(getAxisServiceMethod, svc.getClass(), "getAxisService");
			Object as = invoke(fb, getAxisServiceMethod, svc);
			if (as != null) {
				getServiceNameMethod = lookupMethod(getServiceNameMethod, as.getClass(), "getName");
				return invoke(fb, getServiceNameMethod, as);
			}
			return null;
		}

		/**
		 * Reads this$0, the field javac gives an inner class to hold its enclosing instance, which
		 * for the Axis2 worker is the operation client.
		 */
		public Object getOuter(boolean fb, final Class clazz, Object worker) {
			outerThisField = lookupField(outerThisField, clazz, "this$0");
			return read(fb, outerThisField, worker);
		}

	}

	// Per-thread stack of CallState and SpanId entries, plus reflective handles resolved on first
	// use.
	static class ThreadState extends AbstractInterceptor.ThreadContext {
		private final CallQueue<Object> stateByTarget = new CallQueue<Object>();
		private Class<?> serviceClass;
		private MemberInvoker getServiceNameMethod;
		public MemberInvoker addHeaderMethod;
		public MemberInvoker getPacketMethod;
		
		public ThreadState(AbstractInterceptor probe) {
			super(probe);
		}
		
		protected ReflectiveAccessor newAccessor() {
			return new ReflectiveAccessor();
		}

		/**
		 * Each wrapper first uses the accessor obtained with false. Only on
		 * IllegalArgumentException does it retry with the accessor and flag set to true.
		 */
		public Object getHeaders(Object sender) {
			try {
				return ((ReflectiveAccessor) accessorFor(sender, false)).getRequestHeaders(false, sender);
			} catch (IllegalArgumentException e) {
				return ((ReflectiveAccessor) accessorFor(sender, true)).getRequestHeaders(true, sender);
			}
		}
		
		public void setRequestHeader(Object sender, String headerName, String hExt) {
			try {
				((ReflectiveAccessor) accessorFor(sender, false)).setRequestHeader(false, sender, headerName, hExt);
			} catch (IllegalArgumentException e) {
				((ReflectiveAccessor) accessorFor(sender, true)).setRequestHeader(true, sender, headerName, hExt);
			}
		}

		public void setHeader(Object sender, String headerName, String hExt) {
			try {
				((ReflectiveAccessor) accessorFor(sender, false)).setHeader(false, sender, headerName, hExt);
			} catch (IllegalArgumentException e) {
				((ReflectiveAccessor) accessorFor(sender, true)).setHeader(true, sender, headerName, hExt);
			}
		}

		/**
		 * The lookup is keyed by the class passed in rather than by the runtime class of self.
		 */
		public Object getAxisOp(Class clazz, Object self) {
			try {
				return ((ReflectiveAccessor) accessorForClass(clazz, false)).getAxisOp(false, clazz, self);
			} catch (IllegalArgumentException e) {
				return ((ReflectiveAccessor) accessorForClass(clazz, true)).getAxisOp(true, clazz, self);
			}
		}

		public Object getOperationName(Object op) {
			try {
				return ((ReflectiveAccessor) accessorFor(op, false)).getOperationName(false, op);
			} catch (IllegalArgumentException e) {
				return ((ReflectiveAccessor) accessorFor(op, true)).getOperationName(true, op);
			}
		}

		public Object getAxisServiceName(Object svc) {
			try {
				return ((ReflectiveAccessor) accessorFor(svc, false)).getAxisServiceName(false, svc);
			} catch (IllegalArgumentException e) {
				return ((ReflectiveAccessor) accessorFor(svc, true)).getAxisServiceName(true, svc);
			}
		}

		public Object getOuter(Class clazz, Object worker) {
			try {
				return ((ReflectiveAccessor) accessorForClass(clazz, false)).getOuter(false, clazz, worker);
			} catch (IllegalArgumentException e) {
				return ((ReflectiveAccessor) accessorForClass(clazz, true)).getOuter(true, clazz, worker);
			}
		}

		@Override
		protected Object createAccessor() {
			return newAccessor();
		}
	}
	

	// Declaring class name plus method name, for example "com.x.CalcPort.add".
	private String qualifiedName(final Method key) {
		return key.getDeclaringClass().getName() + "." + key.getName();
	}
	

	// span is null unless spying, and handle is null unless tracking. async marks a ticket that
	// was borrowed from an outer call or handed over from another thread.
	private static class CallState {
		/**
		 * Call span.
		 */
		CallSpan span;
		/**
		 * Tracking handle of the call.
		 */
		ProbeControl.Ticket handle;
		/**
		 * Set if corresponding start operation is async.
		 */
		private boolean async;
		/**
		 * Passed to recordPayload along with the span. It is set to ASYNC_KIND only where a span
		 * was created for an async call.
		 */
		int kind = SYNC_KIND;
	}
	
	// Passes itself to ProbeControl.endRecord right after it is built, before the traced call
	// runs.
	private static class CallSpan extends CallRecord {

		public CallSpan(ProbeContext ctx, String qualifiedName) {
			super(ctx, qualifiedName);
			ProbeControl.endRecord(ctx, this);
		}

		@Override
		public int getType() {
			return -33;
		}
	}
}

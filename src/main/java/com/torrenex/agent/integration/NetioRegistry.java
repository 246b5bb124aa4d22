/*
 * Builds a map from class name to the network I/O methods that JvmtiSampler registers with the
 * native agent. The first loadNetioMethods call creates the map and adds built-in entries unless
 * the noDefaultNetio flag is set. Every call then reads lines from the file named by the
 * netioMethods property, or netio.txt in the agent log directory, and merges them in. An entry
 * with an empty method list stands for the whole class, and once an entry reaches that state,
 * merging never adds methods to it again.
 */
package com.torrenex.agent.integration;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.Config;
import com.torrenex.agent.callee.JvmtiCallee;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NetioRegistry {
	public static class NetioMethod {
		String methodName;
		String descriptor;

		public NetioMethod(String methodName) {
			this.methodName = methodName;
		}

		public NetioMethod(String methodName, String descriptor) {
			this.methodName = methodName;
			this.descriptor = descriptor;
		}

		public String getMethodName() {
			return methodName;
		}

		public String getDescriptor() {
			return descriptor;
		}

		/**
		 * Compares both method name and descriptor, and two null values count as equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			NetioMethod that = (NetioMethod) o;

			if (descriptor != null ? !descriptor.equals(that.descriptor) : that.descriptor != null)
				return false;
			if (methodName != null ? !methodName.equals(that.methodName) : that.methodName != null)
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = methodName != null ? methodName.hashCode() : 0;
			result = 31 * result + (descriptor != null ? descriptor.hashCode() : 0);
			return result;
		}
	}

	private static Map<String, NetioRegistry> registry;

	public static synchronized Collection<NetioRegistry> loadNetioMethods() {
		if (registry == null) {
			registry = new HashMap<String, NetioRegistry>();
			if (!Config.getFlag("noDefaultNetio")) {
				registerDefaults();
			}
		}
		// Any error, including one while reading, is logged, and the entries parsed up to that
		// point are kept.
		try {
			File f;
			if (Config.getProperty("netioMethods", null) != null) {
				f = new File(Config.getProperty("netioMethods", null));
			} else {
				f = new File(AgentLog.getDirectory(), "netio.txt");
			}
			if (f.isFile()) {
				BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f),
						Charset.forName("UTF-8")));
				String line;
				while ((line = r.readLine()) != null) {
					parseLine(line);
				}
				r.close();
			}
		} catch (Throwable e) {
			AgentLog.error(e);
		}
		return registry.values();
	}

	/**
	 * The last dot splits class from member: "java.net.Socket.connect(Ljava/net/SocketAddress;I)V"
	 * gives class "java.net.Socket", method "connect" and that descriptor; "java.net.Socket.*"
	 * registers the whole class; a line with no dot is ignored.
	 */
	private static void parseLine(String line) {
		int idx = line.lastIndexOf('.');
		if (idx > -1) {
			String className = line.substring(0, idx);
			String registration = line.substring(idx + 1);
			if ("*".equals(registration)) {
				register(new NetioRegistry(className));
			} else {
				String methodName = registration;
				String descriptor = null;
				idx = registration.indexOf('(');
				if (idx > -1) {
					methodName = registration.substring(0, idx);
					descriptor = registration.substring(idx);
				}
				register(new NetioRegistry(className, new NetioMethod(methodName, descriptor)));
			}
		}
	}

	/**
	 * The first entry for a class is stored as is; later ones are merged into it.
	 */
	private static void register(NetioRegistry n) {
		NetioRegistry r = registry.get(n.getClassName());
		if (r == null) {
			registry.put(n.getClassName(), n);
		} else {
			r.merge(n);
		}
	}

	private void merge(NetioRegistry n) {
		// An empty list already covers the whole class, so nothing is added.
		if (methods.isEmpty()) {
			return;
		}
		// A whole-class registration clears the list, which turns this entry into a whole-class
		// entry too.
		if (n.methods.isEmpty()) {
			methods.clear();
			return;
		}
		for (NetioMethod m : n.methods) {
			// A name without a descriptor replaces every overload of that name, so adding "read"
			// when "read([BII)I" is present leaves only a descriptor-less "read".
			if (m.getDescriptor() == null) {
				for (Iterator<NetioMethod> i = methods.iterator(); i.hasNext();) {
					NetioMethod om = i.next();
					if (om.getMethodName().equals(m.getMethodName())) {
						i.remove();
					}
				}
				methods.add(m);
			} else {
				// A name with a descriptor is skipped if the same name is already present with no
				// descriptor or with the same descriptor.
				boolean add = true;
				for (NetioMethod om : methods) {
					if (om.getMethodName().equals(m.getMethodName())
							&& (om.getDescriptor() == null || om.getDescriptor().equals(m.getDescriptor()))) {
						add = false;
						break;
					}
				}
				if (add) {
					methods.add(m);
				}
			}
		}
	}

	/**
	 * Defaults go through register, so entries from the file merge with them instead of replacing
	 * them.
	 */
	private static void registerDefaults() {
		register(new NetioRegistry("java.net.SocketOutputStream", new NetioMethod("socketWrite", "([BII)V")));
		register(new NetioRegistry("java.net.SocketInputStream", new NetioMethod("read", "([BII)I")));
		register(new NetioRegistry("java.net.PlainSocketImpl", new NetioMethod("doConnect", "(Ljava/net/InetAddress;II)V"),
				new NetioMethod("listen", "(I)V"), new NetioMethod("accept", "(Ljava/net/SocketImpl;)V"),
				new NetioMethod("close", "()V")));
		register(new NetioRegistry("java.net.AbstractPlainSocketImpl",
				new NetioMethod("doConnect", "(Ljava/net/InetAddress;II)V"), new NetioMethod("listen", "(I)V"),
				new NetioMethod("accept", "(Ljava/net/SocketImpl;)V"), new NetioMethod("close", "()V")));
		register(new NetioRegistry("sun.nio.ch.SocketChannelImpl", new NetioMethod("read"), new NetioMethod("write")));
		register(new NetioRegistry("sun.nio.ch.ServerSocketChannelImpl", new NetioMethod("accept")));
		register(new NetioRegistry("sun.nio.ch.SelectorImpl", new NetioMethod("select", "(J)I")));
		register(new NetioRegistry("java.net.DatagramSocket", new NetioMethod("receive"), new NetioMethod("send")));
		register(new NetioRegistry("weblogic.socket.PosixSocketMuxer", new NetioMethod("processSockets")));
		register(new NetioRegistry("weblogic.socket.NTSocketMuxer", new NetioMethod("processSockets")));

		register(new NetioRegistry("com.ibm.io.async.AsyncLibrary", new NetioMethod("aio_getioev2")));

		register(new NetioRegistry("org.apache.tomcat.jni.Socket"));
		register(new NetioRegistry("org.apache.tomcat.jni.Poll"));

		register(new NetioRegistry("sun.nio.ch.Iocp"));

		register(new NetioRegistry(JvmtiCallee.class.getName()));
	}

	private String className;
	private List<NetioMethod> methods = new ArrayList<NetioMethod>();

	private NetioRegistry(String className, NetioMethod... netioMethods) {
		// Slash-separated names are normalized, so "java/net/Socket" becomes "java.net.Socket".
		this.className = className.replace('/', '.');
		if (netioMethods != null) {
			Collections.addAll(methods, netioMethods);
		}
	}

	public String getClassName() {
		return className;
	}

	/**
	 * Returns the live list that merge changes.
	 */
	public Collection<NetioMethod> getMethods() {
		return methods;
	}
}

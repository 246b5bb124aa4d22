package com.torrenex.agent.config.transactions;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.protocol.ConfigContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * A transaction definition for the invocations of methods of a class, given by its fully
 * qualified name.
 */
public abstract class MethodInterceptionTransactionDef extends TransactionDef {
	public static final String PROPERTY_CLASS_NAME = "className";

	private String className = "";

	@BeanAccessor
	public String getClassName() {
		return className;
	}

	@BeanAccessor
	public void setClassName(String className) {
		String old = this.className;
		this.className = className;
		firePropertyChange(PROPERTY_CLASS_NAME, old, className);
	}

	@Override
	public void read(ConfigContext ctx, DataInputStream in) throws IOException {
		super.read(ctx, in);
		className = in.readUTF();
	}

	@Override
	public void write(ConfigContext ctx, DataOutputStream out) throws IOException {
		super.write(ctx, out);
		out.writeUTF(className);
	}

	/**
	 * The invocation that a transaction is named for.
	 */
	public static class MethodInterceptionTransactionEnvironment {
		private final String className;
		private final String methodName;
		private final Object instance;
		private final Object[] arguments;

		/**
		 * @param instance  the object the method is invoked on, null if not known
		 * @param arguments the invocation's arguments, null if not known
		 */
		public MethodInterceptionTransactionEnvironment(String className, String methodName, Object instance, Object[] arguments) {
			this.className = className;
			this.methodName = methodName;
			this.instance = instance;
			this.arguments = arguments;
		}

		public String getClassName() {
			return className;
		}

		public String getMethodName() {
			return methodName;
		}

		public Object getInstance() {
			return instance;
		}

		public Object[] getArguments() {
			return arguments;
		}

		@Override
		public String toString() {
			return className + "." + methodName;
		}
	}

	/**
	 * Joins the parts of the naming elements; without any, the transaction is named
	 * "class.method".
	 */
	public static String getTransactionName(List<NamingElement> namingElements, MethodInterceptionTransactionEnvironment env) {
		StringBuilder sb = new StringBuilder();
		for (NamingElement namingElement : namingElements) {
			commonAppendTransactionName(namingElement, sb);
		}
		return sb.length() > 0 ? sb.toString() : env.toString();
	}
}

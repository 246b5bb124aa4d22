/*
 * Holds a definition's naming elements and reentry inhibition and carries them through the config
 * stream. write puts each element's class name before its data, and read uses that name to rebuild
 * the element by reflection, so the two methods must keep the same order.
 */
package com.torrenex.agent.config.transactions;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.protocol.ConfigContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * How a transaction definition names its transactions: the naming elements, whose parts are
 * joined in order, and the reentry inhibition.
 */
public class TransactionNaming extends AbstractXmlBean {
	public static final String PROPERTY_NAMING_ELEMENTS = "namingElements";
	public static final String PROPERTY_REENTRY_INHIBITION = "reentryInhibition";

	/**
	 * Starts empty; with no elements, MethodInterceptionTransactionDef.getTransactionName falls
	 * back to "class.method".
	 */
	private List<NamingElement> namingElements = new ArrayList<NamingElement>();
	/**
	 * Defaults to NONE, so every matching call, nested or not, starts a transaction of its own.
	 */
	private ReentryInhibition reentryInhibition = ReentryInhibition.NONE;

	/**
	 * Returns the live list; edits fire no property change.
	 */
	@BeanAccessor
	public List<NamingElement> getNamingElements() {
		return namingElements;
	}

	@BeanAccessor
	public void setNamingElements(List<NamingElement> namingElements) {
		List<NamingElement> old = this.namingElements;
		this.namingElements = namingElements;
		firePropertyChange(PROPERTY_NAMING_ELEMENTS, old, namingElements);
	}

	@BeanAccessor
	public ReentryInhibition getReentryInhibition() {
		return reentryInhibition;
	}

	@BeanAccessor
	public void setReentryInhibition(ReentryInhibition reentryInhibition) {
		ReentryInhibition old = this.reentryInhibition;
		this.reentryInhibition = reentryInhibition;
		firePropertyChange(PROPERTY_REENTRY_INHIBITION, old, reentryInhibition);
	}

	/**
	 * Stream form: the reentry inhibition's name, the element count, then per element its class
	 * name and its own form.
	 */
	public void read(ConfigContext ctx, DataInputStream in) throws IOException {
		reentryInhibition = ReentryInhibition.valueOf(in.readUTF());
		// The current list is cleared and refilled in place, so reading into a reused bean
		// replaces its elements instead of appending to them, and no event fires.
		namingElements.clear();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String className = in.readUTF();
			NamingElement element;
			try {
				// The class is loaded through NamingElement's loader without being initialized.
				// asSubclass rejects any class that is not a NamingElement, and each element class
				// needs a no-argument constructor.
				element = Class.forName(className, false, NamingElement.class.getClassLoader()).asSubclass(NamingElement.class).getDeclaredConstructor().newInstance();
			} catch (ClassNotFoundException | ClassCastException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
				// Any reflection failure aborts the whole read as an IOException; elements read
				// before it stay in the list.
				throw new IOException("unknown naming element " + className, e);
			}
			// The element reads its own fields right after its class name, matching write.
			element.read(ctx, in);
			namingElements.add(element);
		}
	}

	public void write(ConfigContext ctx, DataOutputStream out) throws IOException {
		out.writeUTF(reentryInhibition.name());
		out.writeInt(namingElements.size());
		for (NamingElement element : namingElements) {
			// The runtime class is written, so subclasses come back as their own type.
			out.writeUTF(element.getClass().getName());
			element.write(ctx, out);
		}
	}
}

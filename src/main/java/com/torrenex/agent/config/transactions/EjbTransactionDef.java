/*
 * Configures a transaction definition that matches classes by EJB component annotation, with one
 * boolean flag per bean kind. All four flags start enabled. Each setter fires a property-change
 * event with the old and new value. read and write move the flags after the superclass data in one
 * fixed order. getAnnotationDefinitions turns each enabled flag into an annotation descriptor
 * tagged with the EJB transaction type.
 */
package com.torrenex.agent.config.transactions;

import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.definitions.model.annotation.AnnotationDef;
import com.torrenex.agent.definitions.model.annotation.DescriptorAnnotationDef;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EjbTransactionDef extends AnnotatedTransactionDef
{
	public static final String PROPERTY_STATELESS = "stateless";

	public static final String PROPERTY_STATEFUL = "stateful";

	public static final String PROPERTY_SINGLETON = "singleton";

	public static final String PROPERTY_MESSAGE_DRIVEN = "messageDriven";

	/**
	 * Because all four flags default to true, a new definition matches every EJB kind until one is
	 * switched off.
	 */
	private boolean stateless = true;

	private boolean stateful = true;

	private boolean singleton = true;

	private boolean messageDriven = true;

	@BeanAccessor
	public boolean isStateless()
	{
		return stateless;
	}

	@BeanAccessor
	public void setStateless(boolean stateless)
	{
		// The old value is captured before assignment so listeners receive both the previous and
		// the new state.
		boolean old = this.stateless;
		this.stateless = stateless;

		firePropertyChange(PROPERTY_STATELESS, old, stateless);
	}

	@BeanAccessor
	public boolean isStateful()
	{
		return stateful;
	}

	@BeanAccessor
	public void setStateful(boolean stateful)
	{
		boolean old = this.stateful;
		this.stateful = stateful;

		firePropertyChange(PROPERTY_STATEFUL, old, stateful);
	}

	@BeanAccessor
	public boolean isSingleton()
	{
		return singleton;
	}

	@BeanAccessor
	public void setSingleton(boolean singleton)
	{
		boolean old = this.singleton;
		this.singleton = singleton;

		firePropertyChange(PROPERTY_SINGLETON, old, singleton);
	}

	@BeanAccessor
	public boolean isMessageDriven()
	{
		return messageDriven;
	}

	@BeanAccessor
	public void setMessageDriven(boolean messageDriven)
	{
		boolean old = this.messageDriven;
		this.messageDriven = messageDriven;

		firePropertyChange(PROPERTY_MESSAGE_DRIVEN, old, messageDriven);
	}

	@Override
	public void initDefault()
	{
		super.initDefault();
		// This step relies on super.initDefault() having set up the naming element, since it is
		// dereferenced here.
		getNaming().setReentryInhibition(ReentryInhibition.DEF);
	}

	@Override
	public void read(ConfigContext ctx, DataInputStream dis) throws IOException
	{
		// Superclass data comes first, then the four flags in the same order write emits them;
		// changing this order on only one side misaligns every later read.
		super.read(ctx, dis);
		// Fields are assigned directly rather than through the setters, so deserializing fires no
		// property-change events.
		stateless = dis.readBoolean();
		stateful = dis.readBoolean();
		singleton = dis.readBoolean();
		messageDriven = dis.readBoolean();
	}

	@Override
	public void write(ConfigContext ctx, DataOutputStream dos) throws IOException
	{
		super.write(ctx, dos);
		dos.writeBoolean(stateless);
		dos.writeBoolean(stateful);
		dos.writeBoolean(singleton);
		dos.writeBoolean(messageDriven);
	}

	@Override
	public AnnotationDef[] getAnnotationDefinitions()
	{
		// With all flags true this yields four entries; with all false it returns an empty array,
		// not null.
		List<AnnotationDef> list = new ArrayList<AnnotationDef>();

		if (stateless)
		{
			// JVM type descriptor of the javax.ejb.Stateless annotation; the other branches use
			// the descriptors of the other bean kinds.
			list.add(new DescriptorAnnotationDef("Ljavax/ejb/Stateless;", false, false, getTransactionType()));
		}

		if (stateful)
		{
			list.add(new DescriptorAnnotationDef("Ljavax/ejb/Stateful;", false, false, getTransactionType()));
		}

		if (singleton)
		{
			list.add(new DescriptorAnnotationDef("Ljavax/ejb/Singleton;", false, false, getTransactionType()));
		}

		if (messageDriven)
		{
			list.add(new DescriptorAnnotationDef("Ljavax/ejb/MessageDriven;", false, false, getTransactionType()));
		}

		return list.toArray(new AnnotationDef[list.size()]);
	}

	@Override
	public TransactionType getTransactionType()
	{
		return TransactionType.EJB;
	}
}

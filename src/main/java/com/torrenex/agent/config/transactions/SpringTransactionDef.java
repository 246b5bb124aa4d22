/*
 * Configures which Spring stereotype annotations mark a class as a Spring transaction, holding
 * four boolean flags as bean properties whose setters report each change through
 * firePropertyChange. The flags are serialized after the superclass data in a fixed order, and
 * getAnnotationDefinitions turns each set flag into one descriptor annotation definition tagged
 * with the SPRING type. Only the service flag starts out set.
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

public class SpringTransactionDef extends AnnotatedTransactionDef
{

	public static final String PROPERTY_COMPONENT = "component";
	public static final String PROPERTY_CONTROLLER = "controller";
	public static final String PROPERTY_REPOSITORY = "repository";
	public static final String PROPERTY_SERVICE = "service";

	private boolean component = false;
	private boolean controller = false;
	private boolean repository = false;
	/**
	 * Because only service defaults to true, a fresh instance yields exactly one annotation
	 * definition, for Service.
	 */
	private boolean service = true;

	@BeanAccessor
	public boolean isComponent()
	{
		return component;
	}

	@BeanAccessor
	public void setComponent(boolean component)
	{
		// The old value is captured before assignment so the change event carries both the
		// previous and the new value.
		boolean old = this.component;
		this.component = component;
		firePropertyChange(PROPERTY_COMPONENT, old, component);
	}

	@BeanAccessor
	public boolean isController()
	{
		return controller;
	}

	@BeanAccessor
	public void setController(boolean controller)
	{
		boolean old = this.controller;
		this.controller = controller;
		firePropertyChange(PROPERTY_CONTROLLER, old, controller);
	}

	@BeanAccessor
	public boolean isRepository()
	{
		return repository;
	}

	@BeanAccessor
	public void setRepository(boolean repository)
	{
		boolean old = this.repository;
		this.repository = repository;
		firePropertyChange(PROPERTY_REPOSITORY, old, repository);
	}

	@BeanAccessor
	public boolean isService()
	{
		return service;
	}

	@BeanAccessor
	public void setService(boolean service)
	{
		boolean old = this.service;
		this.service = service;
		firePropertyChange(PROPERTY_SERVICE, old, service);
	}

	@Override
	public void initDefault()
	{
		super.initDefault();
		// Runs after super.initDefault so this reentry inhibition setting replaces any value the
		// superclass default applied.
		getNaming().setReentryInhibition(ReentryInhibition.DEF);
	}

	@Override
	public void read(ConfigContext context, DataInputStream stream) throws IOException
	{
		// The order must mirror write: superclass data first, then component, controller,
		// repository, service; reordering either side swaps flags. Fields are assigned directly
		// here, so no property change events fire while reading.
		super.read(context, stream);
		component = stream.readBoolean();
		controller = stream.readBoolean();
		repository = stream.readBoolean();
		service = stream.readBoolean();
	}

	@Override
	public void write(ConfigContext context, DataOutputStream stream) throws IOException
	{
		super.write(context, stream);
		stream.writeBoolean(component);
		stream.writeBoolean(controller);
		stream.writeBoolean(repository);
		stream.writeBoolean(service);
	}

	@Override
	public AnnotationDef[] getAnnotationDefinitions()
	{
		// Each set flag adds one definition in the fixed order component, controller, repository,
		// service; with component and service set the result is [Component, Service], and with all
		// four cleared it is an empty array.
		List<DescriptorAnnotationDef> list = new ArrayList<DescriptorAnnotationDef>();
		if (component)
		{
			// The name is a JVM type descriptor (L<internal name>;) for the Spring stereotype
			// annotation rather than a dotted class name.
			DescriptorAnnotationDef a = new DescriptorAnnotationDef("Lorg/springframework/stereotype/Component;", false, false,
					getTransactionType());
			list.add(a);
		}
		if (controller)
		{
			DescriptorAnnotationDef a = new DescriptorAnnotationDef("Lorg/springframework/stereotype/Controller;", false, false,
					getTransactionType());
			list.add(a);
		}
		if (repository)
		{
			DescriptorAnnotationDef a = new DescriptorAnnotationDef("Lorg/springframework/stereotype/Repository;", false, false,
					getTransactionType());
			list.add(a);
		}
		if (service)
		{
			DescriptorAnnotationDef a = new DescriptorAnnotationDef("Lorg/springframework/stereotype/Service;", false, false,
					getTransactionType());
			list.add(a);
		}
		return list.toArray(new AnnotationDef[list.size()]);
	}

	@Override
	public TransactionType getTransactionType()
	{
		return TransactionType.SPRING;
	}

}

package com.welneria.framework.listener;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

/**
 * Copies the bean properties of one object onto another of the same class, through their getters
 * and setters, so that the target fires its property changes.
 */
public class PropertyCopier {

	private PropertyCopier() {
	}

	/**
	 * @param excluded the names of the properties that are not copied
	 */
	public static void copy(Object source, Object target, Collection<String> excluded) {
		try {
			BeanInfo beanInfo = Introspector.getBeanInfo(source.getClass());
			for (PropertyDescriptor property : beanInfo.getPropertyDescriptors()) {
				if (property.getReadMethod() == null || property.getWriteMethod() == null || excluded.contains(property.getName())) {
					continue;
				}
				property.getWriteMethod().invoke(target, property.getReadMethod().invoke(source));
			}
		} catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
			throw new IllegalArgumentException("cannot copy the properties of " + source.getClass().getName(), e);
		}
	}
}

/*
 * Collects the element values that ASM reports for one annotation into a map: enum names become
 * constants, nested annotations become further proxies and arrays become typed Java arrays. At
 * visitEnd it builds a dynamic proxy of the annotation interface over that map. Each element name
 * is looked up as a method of the annotation type to learn its return type. Nested visitors report
 * back through callbacks that write into the parent's map or array, and ASM ends them before the
 * parent ends.
 */
package com.torrenex.agent.instrument;

import com.torrenex.agent.base.util.reflection.annotation.callback.ValueCallback;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Opcodes;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the values of an annotation from the class file and hands an instance of the annotation
 * type to the callback; values that are not given take the annotation's defaults.
 */
class AnnotationProxyVisitor<T> extends AnnotationVisitor {
    private final Class<T> type;
    private final ValueCallback<T> callback;
    private final Map<String, Object> values = new HashMap<>();

    AnnotationProxyVisitor(Class<T> type, ValueCallback<T> callback) {
        super(Opcodes.ASM9);
        this.type = type;
        this.callback = callback;
    }

    private Class<?> returnType(String name) {
        try {
            // Null marks an element that the annotation type does not declare; the callers then
            // drop its value.
            return type.getMethod(name).getReturnType();
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    @Override
    public void visit(String name, Object value) {
        values.put(name, value);
    }

    @Override
    public void visitEnum(String name, String descriptor, String value) {
        Object constant = enumConstant(returnType(name), value);
        if (constant != null)
            values.put(name, constant);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumConstant(Class<?> enumType, String value) {
        if (enumType == null || !enumType.isEnum())
            return null;
        // The raw class lets any enum type through the generic bound. Enum.valueOf throws for a
        // name that the enum lacks.
        return Enum.valueOf((Class) enumType, value);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public AnnotationVisitor visitAnnotation(String name, String descriptor) {
        Class nested = returnType(name);
        if (nested == null || !nested.isAnnotation())
            return null;
        // The nested proxy is put into this map under the element name when its own visitEnd runs.
        return new AnnotationProxyVisitor(nested, value -> values.put(name, value));
    }

    @Override
    public AnnotationVisitor visitArray(String name) {
        Class<?> arrayType = returnType(name);
        if (arrayType == null || !arrayType.isArray())
            return null;
        Class<?> component = arrayType.getComponentType();
        List<Object> elements = new ArrayList<>();
        return new AnnotationVisitor(Opcodes.ASM9) {
            @Override
            public void visit(String n, Object value) {
                elements.add(value);
            }

            @Override
            public void visitEnum(String n, String descriptor, String value) {
                elements.add(enumConstant(component, value));
            }

            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public AnnotationVisitor visitAnnotation(String n, String descriptor) {
                // A null placeholder reserves the slot, so the nested proxy, arriving later, fills
                // the position where it appeared rather than the end of the list.
                int index = elements.size();
                elements.add(null);
                return new AnnotationProxyVisitor(component, value -> elements.set(index, value));
            }

            @Override
            public void visitEnd() {
                // The array has the declared component type, and Array.set unwraps boxed values
                // into primitive slots. For example, an int[] element reported as Integer 1 and
                // Integer 2 becomes new int[] {1, 2}.
                Object array = Array.newInstance(component, elements.size());
                for (int i = 0; i < elements.size(); i++)
                    Array.set(array, i, elements.get(i));
                values.put(name, array);
            }
        };
    }

    @Override
    public void visitEnd() {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                // Equality is by identity, so two proxies holding the same values are unequal.
                if (args != null && args.length == 1 && name.equals("equals"))
                    return proxy == args[0];
                if (name.equals("hashCode"))
                    return System.identityHashCode(proxy);
                if (name.equals("annotationType"))
                    return type;
                if (name.equals("toString"))
                    return "@" + type.getName() + values;
                Object value = values.get(name);
                // An element absent from the class file falls back to the default declared on the
                // annotation method, which is null when the method declares none.
                return value != null ? value : method.getDefaultValue();
            }
        };
        // Defining the proxy in the annotation type's own class loader lets it implement that
        // interface.
        callback.accept(type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler)));
    }
}

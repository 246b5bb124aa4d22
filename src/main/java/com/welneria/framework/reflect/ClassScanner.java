package com.welneria.framework.reflect;

import com.google.common.reflect.ClassPath;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the concrete classes of a package that extend or implement a base type.
 */
public class ClassScanner {

    /**
     * Scans the package (not its subpackages) through the class loader of anchor.
     */
    public static <T> Iterable<Class<? extends T>> findClasses(Class<T> base, String packageName, Class<?> anchor) throws IOException {
        List<Class<? extends T>> result = new ArrayList<>();
        for (ClassPath.ClassInfo info : ClassPath.from(anchor.getClassLoader()).getTopLevelClasses(packageName)) {
            Class<?> c = info.load();
            if (base.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
                result.add(c.asSubclass(base));
            }
        }
        return result;
    }
}

/*
 * Reflection helpers that read a static field, create an instance through a no-argument
 * constructor, or call a method; failures are swallowed and give null or no effect.
 */
package com.brarefen.im.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Reflect {

    /**
     * Finds only fields declared on clz itself, private ones included; null means either a failure
     * or a null field value.
     */
    public static final Object getStaticClassFieldValue(Class<?> clz, String field_name) {
    	Object object = null;
        try {
            Field field = clz.getDeclaredField(field_name);
            field.setAccessible(true);

            object = field.get(null);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return object;
    }

    /**
     * Loads with this class's loader; a private no-argument constructor fails and gives null,
     * since it is not made accessible.
     */
    public static final Object instantiate(String class_path) {
    	Object object;

    	try {
            ClassLoader class_loader = Reflect.class.getClassLoader();
            Class<?> clz = class_loader.loadClass(class_path);

            Constructor<?> constractor = clz.getDeclaredConstructor();
            object = constractor.newInstance();

        } catch (Throwable t) {
            t.printStackTrace();
            object = null;
        }

        return object;
    }

    // Always calls awakenScrollBars; the method argument is not used.
    public static void invoke(Object object, String method) {
        Method m;
        try {
            // Declared methods only, so one inherited from a superclass is not found and nothing
            // happens.
            m = object.getClass().getDeclaredMethod("awakenScrollBars");
            m.setAccessible(true);
            m.invoke(object);
        } catch (Throwable e) {}
    }
}

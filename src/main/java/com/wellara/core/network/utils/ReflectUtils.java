/*
 * Collects the concrete type arguments of the generic interfaces an object's class implements,
 * such as a callback's result type, and returns an empty list when none are found.
 */
package com.wellara.core.network.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class ReflectUtils {
    public static ArrayList<Class<?>> getGenericClasses(Object object) {
        ArrayList<Class<?>> classes = new ArrayList<>();
        if (object == null) {
            return classes;
        }

        // Only interfaces declared directly by the runtime class are read, not those of its
        // superclasses; a reflection error yields an empty list.
        Class<?> subClass = object.getClass();
        Type[] genericInterfaces;
        try {
            genericInterfaces = subClass.getGenericInterfaces();
            if (genericInterfaces.length <= 0) {
                return classes;
            }
        } catch (Throwable e) {
            return classes;
        }
        for (Type genericInterface : genericInterfaces) {
            if (genericInterface instanceof ParameterizedType) {
                Type[] types = null;
                try {
                    types = ((ParameterizedType) genericInterface).getActualTypeArguments();
                } catch (Throwable ignored) {
                }
                if (types == null) {
                    continue;
                }
                for (Type type : types) {
                    // Type variables and parameterized arguments are skipped, so an anonymous
                    // NetworkCallbackV2<BaseModel> gives [BaseModel.class].
                    if (type instanceof Class) {
                        classes.add((Class<?>) type);
                    }
                }
            }
        }

        return classes;
    }
}

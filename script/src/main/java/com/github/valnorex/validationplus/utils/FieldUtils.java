/*
 * Reflection helpers: doWithFields walks a class and its superclasses and hands every declared
 * field to a callback, and makeAccessible opens one field for reading.
 */
package com.github.valnorex.validationplus.utils;

import java.lang.reflect.Field;
import java.util.Objects;

/**
 * @Description 字段反射工具
 **/
public class FieldUtils {

    /**
     * Called once for each field handed over by doWithFields.
     */
    @FunctionalInterface
    public interface FieldCallback {
        void doWith(Field field) throws IllegalAccessException;
    }

    /**
     * Hands the callback every declared field of the class and of each superclass below Object.
     */
    public static void doWithFields(Class<?> clazz, FieldCallback callback) {
        Class<?> current = clazz;
        // The walk goes from the subclass upward. It stops at Object, or at null when the class
        // has no superclass, such as an interface or a primitive.
        while (Objects.nonNull(current) && current != Object.class) {
            // getDeclaredFields also returns private and static fields, so the callback has to
            // filter any it must skip.
            for (Field field : current.getDeclaredFields()) {
                try {
                    callback.doWith(field);
                } catch (IllegalAccessException e) {
                    // The first access failure ends the whole walk as an unchecked exception.
                    throw new IllegalStateException("Not allowed to access field '" + field.getName() + "': " + e, e);
                }
            }
            current = current.getSuperclass();
        }
    }

    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }
}

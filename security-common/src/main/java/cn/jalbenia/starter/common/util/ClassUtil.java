/*
 * Reflection helpers that decide whether a class counts as a simple value type and collect a
 * class's instance, non-final fields, optionally up its superclass chain. getAllClassFields calls
 * getClassFields once per class in the chain, and both return null rather than a list for
 * interfaces and simple value types, so callers must check for null.
 */
package cn.jalbenia.starter.common.util;

import cn.hutool.core.collection.CollectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ClassUtil {


    /**
     * 判断类是否为基本类型，包括String和基本类型的包装类
     *
     * @param clazz 类
     * @return 是否为基本类型
     */
    public static boolean isPrimitive(Class<?> clazz) {

        // Matches by identity, so only these exact classes count; a subclass of Date or BigDecimal
        // falls through to the checks below and ends up false.
        if (clazz == Integer.class ||
                clazz == Long.class ||
                clazz == java.util.Date.class ||
                clazz == java.math.BigDecimal.class ||
                clazz == java.time.LocalDate.class ||
                clazz == java.time.LocalDateTime.class ||
                clazz == Boolean.class ||
                clazz == Double.class ||
                clazz == Byte.class ||
                clazz == Short.class ||
                clazz == Float.class ||
                clazz == Character.class) {
            return true;
        }

        /*
        当前类型是否为父类的类型，一个Java类型必定是其自身，或子类。
        String是CharSequence接口的实现类，Character是基本类型char的包装类。
        String和基本类型的包装类为基本类型。
         */
        if (String.class.isAssignableFrom(clazz)) {
            // String is final, so the assignability test above holds only for String itself.
            return true;
        }
        // True only for the eight primitive types and void, so int.class passes while Object.class
        // does not.
        return clazz.isPrimitive();
    }


    /**
     * 获取类自身声明的字段--排除静态字段以及final字段
     */
    public static List<Field> getClassFields(Class clazz) {

        /*
        判断当前对象是否是接口，是则直接返回null
         */
        if (clazz.isInterface()) {
            return null;
        }

        /*
        判断是不是基本类型
         */
        if (isPrimitive(clazz)) {
            return null;
        }

        /*
        获取对应类的字段
        Retrieves an array of {@code Field} objects reflecting all the fields
     * declared by the class or interface represented by this
     * {@code Class} object. This includes public, protected, default
     * (package) access, and private fields, but excludes inherited fields.
         */
        Field[] fields = clazz.getDeclaredFields();
        // A class that declares no fields gives null here, and so null from the method.
        List<Field> resultFieldList = fields != null && fields.length > 0 ? Arrays.asList(fields) : null;

        if (CollectionUtil.isEmpty(resultFieldList)) {
            return null;
        }

        // Keeps only per-instance, writable fields: for a class with a static final
        // serialVersionUID and a private String name, only name survives.
        return resultFieldList.stream()
                // 判断除去 Static
                .filter(source -> !Modifier.isStatic(source.getModifiers()))
                // 判断除去 Final
                .filter(source -> !Modifier.isFinal(source.getModifiers()))
                .collect(Collectors.toList());
    }


    /**
     * 判断当前类是否存在父级，如果存在返回该类及其父类的字段列表
     *
     * @param clazz 类
     * @return 字段列表
     */
    public static List<Field> getAllClassFields(Class clazz) {

        if (isPrimitive(clazz)) {
            return null;
        }

        if (clazz.isInterface()) {
            return null;
        }

        // Twice the class's own field count is only a sizing hint; the list grows when ancestors
        // add more.
        List<Field> resultFieldList = new ArrayList<>(clazz.getDeclaredFields().length * 2);

        /*
        这里不断进行的判断。它获取父类的字段，然后去获取父类的父类的字段。
         */
        Class currentClass = clazz;
        // Stops after Object, whose getSuperclass is null; a subclass's fields come before those
        // of its ancestors.
        while (currentClass != null) {
            List<Field> classFiledList = getClassFields(currentClass);
            // Null lists from getClassFields are skipped, so the result here is never null but may
            // be empty.
            if (CollectionUtil.isNotEmpty(classFiledList)) {
                resultFieldList.addAll(classFiledList);
            }
            currentClass = currentClass.getSuperclass();
        }
        return resultFieldList;
    }


}

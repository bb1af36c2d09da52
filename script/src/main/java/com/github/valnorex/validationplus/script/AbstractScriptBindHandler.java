/*
 * Builds the variable map a script sees for one validated value. getBindings puts the value under
 * "$" and "this". If the value's class name starts with an excluded prefix, it binds the value to
 * the script's single free variable. Any other value has its entries or instance fields copied in
 * by name through beanToMap. Subclasses supply getVariableNames and lang; with the default empty
 * list, a scalar value gets only "$" and "this".
 */
package com.github.valnorex.validationplus.script;

import com.github.valnorex.validationplus.utils.FieldUtils;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.script.ScriptEngine;

/**
 * @Description 自定义脚本变量绑定
 **/
public abstract class AbstractScriptBindHandler implements ScriptBindHandler{

    /**
     * Class-name prefixes that mark a value as scalar or collection rather than a bean. They are
     * matched with startsWith, so "java.lang" covers Integer, String and Boolean, and "java.util"
     * covers ArrayList and HashMap.
     */
    private final Set<String> excludePackages = new HashSet<>();

    public AbstractScriptBindHandler() {
        this.excludePackages.add(Number.class.getPackage().getName());
        this.excludePackages.add(String.class.getPackage().getName());
        this.excludePackages.add(Collection.class.getPackage().getName());
        this.excludePackages.add(double.class.getName());
        this.excludePackages.add(float.class.getName());
        this.excludePackages.add(long.class.getName());
        this.excludePackages.add(int.class.getName());
        this.excludePackages.add(short.class.getName());
        this.excludePackages.add(char.class.getName());
        this.excludePackages.add(byte.class.getName());
    }


    /**
     * Example: a subclass reports [age] for the script "age > 18" and the value is 20, a
     * java.lang.Integer; the result is {$=20, this=20, age=20}. For "list.size() > 0", "list" is
     * dropped because a dot follows it, so only "$" and "this" are bound.
     */
    @Override
    public Map<String, Object> getBindings(ScriptEngine engine, String script, Object value) {
        Map<String, Object> bindings = new HashMap<>();
        bindings.putIfAbsent("$", value);
        bindings.putIfAbsent("this", value);
        if (Objects.nonNull(value)) {
            boolean baseClass = false;
            String className = value.getClass().getName();
            for (String excludePackage : excludePackages) {
                if (className.startsWith(excludePackage)) {
                    baseClass = true;
                    break;
                }
            }
            if (baseClass) {
                // A copy, because removeIf changes it in place and the cached list is shared.
                List<String> variableNames = new ArrayList<>(this.getVariableNames(engine, script, true));
                if (!variableNames.isEmpty()) {
                    // A name followed by "." is member access on some object. The two fixed
                    // aliases are already bound. Neither kind counts as the field's own variable.
                    variableNames.removeIf(item ->
                            script.contains(item+ ".")
                                    || Objects.equals(item, "this")
                                    || Objects.equals(item, "$"));
                    // With two or more candidates there is no way to tell which one is the field,
                    // so the script is rejected instead of one being bound.
                    if (variableNames.size() > 1) {
                        throw new IllegalArgumentException("@ScriptCheck标注在字段时，脚本不能存在多个变量，script: "+script+", variables: "+variableNames);
                    }
                    if (variableNames.size() == 1) {
                        bindings.put(variableNames.get(0), value);
                        return bindings;
                    }
                }
                return bindings;
            }
            // Any other object is treated as a bean, so its properties become top-level variables;
            // putAll lets a field named "$" or "this" replace the aliases.
            Map<String, Object> beanMap = beanToMap(value);
            bindings.putAll(beanMap);
        }
        return bindings;
    }


    /**
     * Map keys become strings through String.valueOf, so a null key becomes "null". For other
     * objects, each non-static field that FieldUtils.doWithFields visits is read after
     * makeAccessible and keyed by its field name.
     */
    protected Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> map = new HashMap<>();
        if (bean instanceof Map) {
            ((Map<?, ?>)bean).forEach((k, v) -> {
                map.put(String.valueOf(k), v);
            });
            return map;
        }
        Class<?> beanClass = bean.getClass();
        FieldUtils.doWithFields(beanClass, field -> {
            if (Modifier.isStatic(field.getModifiers())) {
                return;
            }
            FieldUtils.makeAccessible(field);
            map.put(field.getName(), field.get(bean));
        });
        return map;
    }



    /**
     * Returns no names by default, so scalar values keep only the two aliases; the cache flag is
     * for subclasses that remember results per script.
     */
    public List<String> getVariableNames(ScriptEngine engine, String script, boolean cache) {
        return Collections.emptyList();
    }
}

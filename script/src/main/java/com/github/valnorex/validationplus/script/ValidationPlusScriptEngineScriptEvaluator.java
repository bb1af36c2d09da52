/*
 * Hibernate Validator script evaluator that adds extra variables before each run. They come from
 * every ScriptBindHandler whose lang matches one of the engine's names. Handlers are found once
 * per class load through ServiceLoader and filtered per evaluator in the constructor. evaluate
 * adds their variables only when the bindings carry a non-null "$".
 */
package com.github.valnorex.validationplus.script;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;

import javax.script.ScriptEngine;

import org.hibernate.validator.spi.scripting.ScriptEngineScriptEvaluator;

/**
 * @Description: 执行脚本前通过ScriptBindHandler补充自定义变量绑定
 **/
public class ValidationPlusScriptEngineScriptEvaluator extends ScriptEngineScriptEvaluator {
    /**
     * Shared by all instances and filled only in the static block, so the handler set is fixed
     * after class loading.
     */
    private static final List<ScriptBindHandler> allScriptBindHandlers = new ArrayList<>();
    private final ScriptEngine engine;
    private final List<ScriptBindHandler> scriptBindHandlers = new ArrayList<>();

    static {
        ServiceLoader.load(ScriptBindHandler.class).forEach(allScriptBindHandlers::add);
    }

    public ValidationPlusScriptEngineScriptEvaluator(ScriptEngine engine) {
        super(engine);
        this.engine = engine;
        List<String> engineNames = this.engine.getFactory().getNames();
        allScriptBindHandlers.forEach(scriptBindHandler -> {
            // A handler matches when its lang, such as "aviator", appears in the engine factory's
            // list of names.
            if (engineNames.contains(scriptBindHandler.lang())) {
                this.scriptBindHandlers.add(scriptBindHandler);
            }
        });
    }


    @Override
    public Object evaluate(String script, Map<String, Object> bindings) {
        // 这里判断bindings
        Object value = bindings.get("$");
        if (Objects.nonNull(value)) {
            setCustomBindings(script, bindings, value);
        }
        return super.evaluate(script, bindings);
    }

    private void setCustomBindings(String script, Map<String, Object> bindings, Object value) {
        // 绑定当前脚本属性
        for (ScriptBindHandler scriptBindHandler : scriptBindHandlers) {
            Map<String, Object> subBindings = scriptBindHandler.getBindings(engine, script, value);
            // Handlers run in ServiceLoader order and putAll overwrites keys, so a later handler's
            // value for a name replaces an earlier one as well as any value already in bindings.
            bindings.putAll(subBindings);
        }
    }

}

/*
 * Lists the free variable names of an Aviator script by compiling it with the Aviator engine. It
 * can remember the list per script text, so repeated validations skip compilation.
 * AbstractScriptBindHandler uses these names to decide which variable a scalar value is bound to.
 */
package com.github.valnorex.validationplus.script.aviator;

import com.github.valnorex.validationplus.script.AbstractScriptBindHandler;
import com.googlecode.aviator.script.AviatorScriptEngine;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptEngine;

/**
 * @Description 自定义脚本变量绑定
 **/
public class AviatorScriptBindHandler extends AbstractScriptBindHandler {

    /**
     * Keyed by the exact script string. Entries are never removed, and the stored lists are handed
     * to callers as they are.
     */
    private Map<String, List<String>> outVarNameMap = new ConcurrentHashMap<>();

    @Override
    public List<String> getVariableNames(ScriptEngine engine, String script, boolean cache) {
        if (cache) {
            List<String> outVarNames = outVarNameMap.get(script);
            if (Objects.isNull(outVarNames)) {
                outVarNames = parseVariableNames(engine, script);
                outVarNameMap.put(script, outVarNames);
            }
            return outVarNames;
        } else {
            return parseVariableNames(engine, script);
        }
    }

    /**
     * Any failure yields an empty list, which AbstractScriptBindHandler treats as no variable to
     * bind. This covers a ClassCastException or NullPointerException when engine is not an
     * AviatorScriptEngine, and a compile error.
     */
    private List<String> parseVariableNames(ScriptEngine engine, String script) {
        try {
            AviatorScriptEngine aviatorScriptEngine = getAviatorScriptEngine(engine);
            List<String> variableNames = aviatorScriptEngine.getEngine().compile(script, true).getVariableNames();
            if (Objects.isNull(variableNames)) {
                return Collections.emptyList();
            }
            return variableNames;
        } catch (Exception exception) {
            return Collections.emptyList();
        }
    }

    private AviatorScriptEngine getAviatorScriptEngine(ScriptEngine engine) {
        return (AviatorScriptEngine) engine;
    }

    @Override
    public String lang() {
        // Compared with engine factory names when evaluators pick their handlers.
        return "aviator";
    }
}

/*
 * Collects variable names for the complex engine by asking a QLExpress handler and then an Aviator
 * handler. Each one gets the delegate engine that ComplexScriptEngine registered under that
 * handler's lang. The union, without duplicates, feeds AbstractScriptBindHandler's binding of
 * scalar values.
 */
package com.github.valnorex.validationplus.script.complex;

import com.github.valnorex.validationplus.script.AbstractScriptBindHandler;
import com.github.valnorex.validationplus.script.aviator.AviatorScriptBindHandler;
import com.github.valnorex.validationplus.script.ql.QLExpressScriptBindHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.script.ScriptEngine;

/**
 * @Description 自定义脚本变量绑定
 **/
public class ComplexScriptBindHandler extends AbstractScriptBindHandler {

    private final List<AbstractScriptBindHandler> scriptBindHandlers = new ArrayList<>();

    public ComplexScriptBindHandler() {
        // 默认加上ql脚本引擎和aviator脚本引擎获取变量名
        scriptBindHandlers.add(new QLExpressScriptBindHandler());
        scriptBindHandlers.add(new AviatorScriptBindHandler());
    }

    @Override
    public List<String> getVariableNames(ScriptEngine engine, String script, boolean cache) {
        Set<String> allVariableNames = new HashSet<>();

        ComplexScriptEngine complexScriptEngine = getComplexScriptEngine(engine);
        for (AbstractScriptBindHandler scriptBindHandler : scriptBindHandlers) {
            ScriptEngine scriptEngine = complexScriptEngine.findScriptEngine(scriptBindHandler.lang());
            // A handler whose engine is missing or that throws is skipped, so the other handler's
            // names still count.
            try {
                List<String> variableNames = scriptBindHandler.getVariableNames(scriptEngine, script, cache);
                allVariableNames.addAll(variableNames);
            } catch (Exception e) {
            }
        }

        // The order of names is not kept; the caller binds only when exactly one name remains.
        return new ArrayList<>(allVariableNames);
    }

    /**
     * Throws ClassCastException for any engine that is not a ComplexScriptEngine.
     */
    private ComplexScriptEngine getComplexScriptEngine(ScriptEngine engine) {
        return (ComplexScriptEngine) engine;
    }

    @Override
    public String lang() {
        return "complex";
    }
}

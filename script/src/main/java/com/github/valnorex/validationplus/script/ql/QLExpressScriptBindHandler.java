/*
 * Returns the output variable names of a QLExpress script by casting the engine to
 * QLExpressScriptEngine and asking its runner. When caching is requested, results are kept per
 * script in a concurrent map; lang() reports "ql" for this handler.
 */
package com.github.valnorex.validationplus.script.ql;

import com.github.valnorex.validationplus.script.AbstractScriptBindHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptEngine;

public class QLExpressScriptBindHandler extends AbstractScriptBindHandler {
    /**
     * Keyed by the full script text, and entries are never removed.
     */
    private Map<String, List<String>> outVarNameMap = new ConcurrentHashMap<>();
    @Override
    public List<String> getVariableNames(ScriptEngine engine,String script,boolean cache) {
        if (cache) {
            List<String> outVarNames = outVarNameMap.get(script);
            // A failed parse yields a non-null empty list, which is cached too, so that script is
            // not parsed again.
            if (Objects.isNull(outVarNames)) {
                outVarNames = parseVariableNames(engine,script);
                outVarNameMap.put(script,outVarNames);
            }
            return outVarNames;
        }else {
            return parseVariableNames(engine,script);
        }

    }

    private List<String> parseVariableNames(ScriptEngine engine,String script) {
        try {
            QLExpressScriptEngine qlExpressScriptEngine = getQLExpressScriptEngine(engine);
            String[] outVarNames = qlExpressScriptEngine.getRunner().getOutVarNames(script);
            // Arrays.asList gives a fixed-size list, so callers cannot add or remove names.
            return Arrays.asList(outVarNames);
        } catch (Exception exception) {
            exception.printStackTrace();
            return Collections.emptyList();
        }
    }

    private QLExpressScriptEngine getQLExpressScriptEngine(ScriptEngine engine) {
        // Any other engine type throws ClassCastException here, which parseVariableNames catches
        // and turns into an empty list.
        return (QLExpressScriptEngine) engine;
    }

    @Override
    public String lang() {
        return "ql";
    }
}

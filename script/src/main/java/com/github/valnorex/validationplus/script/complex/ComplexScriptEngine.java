/*
 * Script engine that delegates to the other JSR-223 engines on the classpath. It tries them in
 * discovery order and keeps the first one that evaluates a script without throwing. eval(String,
 * ScriptContext) caches that choice per script text and class of the "this" variable, so later
 * calls go straight to that engine. findScriptEngine exposes the delegates by name, so
 * ComplexScriptBindHandler can ask a specific engine for variable names.
 */
package com.github.valnorex.validationplus.script.complex;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

/**
 * @Description 尝试使用多种脚本引擎进行解析，第一个能执行的脚本引擎就使用它来解析
 **/
public class ComplexScriptEngine extends AbstractScriptEngine {
    /**
     * Maps a cache key to the engine that succeeded for it. eval reads and writes it, hence the
     * concurrent map.
     */
    private Map<String, ScriptEngine> scriptEngineCache = new ConcurrentHashMap<>();
    /**
     * Maps each name of each delegate factory to that factory's engine; when two factories share a
     * name, the one found later wins.
     */
    private Map<String, ScriptEngine> scriptEngineMap = new HashMap<>();
    /**
     * Try order for eval, with one engine per factory. It is built once in the constructor and
     * shared by all calls.
     */
    private List<ScriptEngine> scriptEngines = new ArrayList<>();
    private final ComplexScriptEngineFactory factory;

    public ComplexScriptEngine(ComplexScriptEngineFactory factory) {
        this.factory = factory;
        ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
        List<ScriptEngineFactory> engineFactories = scriptEngineManager.getEngineFactories();
        for (ScriptEngineFactory engineFactory : engineFactories) {
            // Skips factories of the same class as this engine's own factory, so the engine never
            // includes itself and never recurses when trying delegates.
            if (Objects.equals(engineFactory.getClass(), factory.getClass())) {
                continue;
            }
            ScriptEngine scriptEngine = engineFactory.getScriptEngine();
            scriptEngines.add(scriptEngine);
            engineFactory.getNames().forEach(engineName -> {
                scriptEngineMap.put(engineName, scriptEngine);
            });
        }
    }

    @Override
    public Object eval(String script, ScriptContext context) throws ScriptException {
        String cacheKey = getScriptEngineCacheKey(script, context);

        // 先从缓存里面拿出引擎，用这个脚本引擎尝试执行
        if (scriptEngineCache.containsKey(cacheKey)){
            ScriptEngine scriptEngine = scriptEngineCache.get(cacheKey);
            return scriptEngine.eval(script, context);
        }

        // 缓存不存在，依次尝试各脚本引擎，使用第一个执行成功的
        Exception exception = null;
        // Each failure overwrites exception, so when every engine fails only the last engine's
        // error is wrapped. With no delegates at all the method returns null.
        for (ScriptEngine scriptEngine : scriptEngines) {
            try {
                Object result = scriptEngine.eval(script, context);
                System.err.println(script + "，" + result + "，" + scriptEngine.getClass().getName());
                // The engine is recorded only after success, so engines that threw never enter the
                // cache.
                scriptEngineCache.put(cacheKey, scriptEngine);
                return result;
            } catch (Exception e) {
                exception = e;
            }
        }
        if (Objects.nonNull(exception)) {
            throw new ScriptException(exception);
        }
        return null;
    }

    private String getScriptEngineCacheKey(String script, ScriptContext context) {
        // getBindings adds "this" as the validated value, so the key separates value types. For
        // example, "age > 18" with an Integer becomes "age > 18java.lang.Integer"; without "this",
        // the script alone is the key.
        Object thisValue = context.getAttribute("this");
        if (Objects.nonNull(thisValue)) {
            return script + thisValue.getClass().getName();
        }
        return script;
    }

    @Override
    public Object eval(Reader reader, ScriptContext context) throws ScriptException {
        // No cache applies here, and every call retries the engines from the first. The text is
        // read once, so each engine gets the whole script.
        String script;
        try {
            // Lines are rejoined with "\n", so "\r\n" endings become "\n" and a final newline is
            // dropped. A read error surfaces as UncheckedIOException and is wrapped.
            script = new BufferedReader(reader).lines().collect(Collectors.joining("\n"));
        } catch (UncheckedIOException e) {
            throw new ScriptException(e);
        }
        Exception exception = null;
        for (ScriptEngine scriptEngine : scriptEngines) {
            try {
                return scriptEngine.eval(script, context);
            } catch (Exception e) {
                exception = e;
            }
        }
        if (Objects.nonNull(exception)) {
            throw new ScriptException(exception);
        }
        return null;
    }

    @Override
    public Bindings createBindings() {
        // Returns a new, empty SimpleBindings on each call.
        return new SimpleBindings();
    }

    @Override
    public ScriptEngineFactory getFactory() {
        return this.factory;
    }

    /**
     * Returns null when no delegate factory registered lang.
     */
    public ScriptEngine findScriptEngine(String lang){
        return scriptEngineMap.get(lang);
    }
}

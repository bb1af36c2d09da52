/*
 * Runs QLExpress scripts through the JSR-223 API. Each eval copies the engine-scope bindings into
 * a new QLExpress context and executes the script on one ExpressRunner, which the engine keeps for
 * its whole life. Any failure comes back as a ScriptException. The Reader overload reads the whole
 * text and then calls the String overload.
 */
package com.github.valnorex.validationplus.script.ql;

import com.ql.util.express.DefaultContext;
import com.ql.util.express.ExpressRunner;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

/**
 * @Description QLExpress的JSR-223脚本引擎
 **/
public class QLExpressScriptEngine extends AbstractScriptEngine {
    /**
     * One runner serves every eval on this engine and is exposed through getRunner, so functions
     * or operators added to it apply to later scripts too.
     */
    private final ExpressRunner runner = new ExpressRunner();
    private final QLExpressScriptEngineFactory factory;

    public QLExpressScriptEngine(QLExpressScriptEngineFactory factory) {
        this.factory = factory;
    }

    /**
     * The script runs over a context that holds the engine-scope bindings.
     */
    @Override
    public Object eval(String script, ScriptContext context) throws ScriptException {
        // A new context on each call means values set by one script are never seen by the next
        // one.
        DefaultContext<String, Object> expressContext = new DefaultContext<>();
        Bindings bindings = context.getBindings(ScriptContext.ENGINE_SCOPE);
        // Without engine-scope bindings the script runs with an empty context.
        if (Objects.nonNull(bindings)) {
            expressContext.putAll(bindings);
        }
        try {
            return runner.execute(script, expressContext, null, true, false);
        } catch (Exception e) {
            // Parse and runtime errors both come out here, kept as the cause.
            throw new ScriptException(e);
        }
    }

    @Override
    public Object eval(Reader reader, ScriptContext context) throws ScriptException {
        try {
            // Lines are rejoined with "\n", and a read failure inside lines() surfaces as
            // UncheckedIOException, which is wrapped like any other failure.
            return eval(new BufferedReader(reader).lines().collect(Collectors.joining("\n")), context);
        } catch (UncheckedIOException e) {
            throw new ScriptException(e);
        }
    }

    @Override
    public Bindings createBindings() {
        return new SimpleBindings();
    }

    @Override
    public ScriptEngineFactory getFactory() {
        return this.factory;
    }

    public ExpressRunner getRunner() {
        return runner;
    }
}

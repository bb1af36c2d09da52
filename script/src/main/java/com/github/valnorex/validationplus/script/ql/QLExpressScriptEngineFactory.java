/*
 * Registers the QLExpress JSR-223 engine under three names and the "ql" extension. It reports
 * fixed engine and language metadata, and each getScriptEngine call builds a new
 * QLExpressScriptEngine bound to this factory.
 */
package com.github.valnorex.validationplus.script.ql;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;

/**
 * @Description QLExpress脚本引擎工厂，通过名称"ql"获取
 **/
public class QLExpressScriptEngineFactory implements ScriptEngineFactory {
    /**
     * getEngineByName matches any of these three names, which differ in case and spelling.
     * getParameter(NAME) reports only the first one, "ql".
     */
    private static final List<String> NAMES = Collections.unmodifiableList(Arrays.asList("ql", "qlexpress", "QLExpress"));

    @Override
    public String getEngineName() {
        return "QLExpress";
    }

    @Override
    public String getEngineVersion() {
        // getLanguageVersion returns this same string, so the two versions never differ.
        return "3.3.4";
    }

    @Override
    public List<String> getExtensions() {
        // Lets ScriptEngineManager.getEngineByExtension("ql") find this factory.
        return Collections.singletonList("ql");
    }

    @Override
    public List<String> getMimeTypes() {
        return Collections.emptyList();
    }

    @Override
    public List<String> getNames() {
        return NAMES;
    }

    @Override
    public String getLanguageName() {
        return "QLExpress";
    }

    @Override
    public String getLanguageVersion() {
        return getEngineVersion();
    }

    /**
     * THREADING stays null, so Hibernate Validator evaluates one script at a time on this engine.
     */
    @Override
    public Object getParameter(String key) {
        // A null key throws NullPointerException when the switch runs.
        switch (key) {
            case ScriptEngine.ENGINE:
                return getEngineName();
            case ScriptEngine.ENGINE_VERSION:
                return getEngineVersion();
            case ScriptEngine.NAME:
                return NAMES.get(0);
            case ScriptEngine.LANGUAGE:
                return getLanguageName();
            case ScriptEngine.LANGUAGE_VERSION:
                return getLanguageVersion();
            default:
                return null;
        }
    }

    @Override
    public String getMethodCallSyntax(String obj, String m, String... args) {
        // ("p", "f", "x") gives "p.f(x)", and no arguments give "p.f()".
        return obj + "." + m + "(" + String.join(",", args) + ")";
    }

    @Override
    public String getOutputStatement(String toDisplay) {
        // Callers that ask the engine for a print statement get this exception instead of a
        // string.
        throw new UnsupportedOperationException("QLExpress has no output statement");
    }

    @Override
    public String getProgram(String... statements) {
        return String.join(";\n", statements);
    }

    @Override
    public ScriptEngine getScriptEngine() {
        // Each call returns a separate engine with its own runner.
        return new QLExpressScriptEngine(this);
    }
}

/*
 * Registers a JSR-223 engine under the single name "complex" and reports fixed metadata for it.
 * Each getScriptEngine call builds a new ComplexScriptEngine and passes this factory to it, so the
 * engine can hand the factory back.
 */
package com.github.valnorex.validationplus.script.complex;

import java.util.Collections;
import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;

/**
 * @Description 组合脚本引擎工厂，通过名称"complex"获取
 **/
public class ComplexScriptEngineFactory implements ScriptEngineFactory {
    /**
     * This is the only lookup name, so ScriptEngineManager.getEngineByName("complex") finds this
     * factory. The NAME parameter reports its first element.
     */
    private static final List<String> NAMES = Collections.singletonList("complex");

    @Override
    public String getEngineName() {
        return "Complex";
    }

    @Override
    public String getEngineVersion() {
        return "1.0";
    }

    @Override
    public List<String> getExtensions() {
        return Collections.emptyList();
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
        return "Complex";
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
        // A switch on a null String throws NullPointerException, so a null key never reaches the
        // default branch.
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
        // The arguments are joined with commas and no spaces: ("p", "f", "x", "y") gives
        // "p.f(x,y)", and no arguments gives "p.f()".
        return obj + "." + m + "(" + String.join(",", args) + ")";
    }

    @Override
    public String getOutputStatement(String toDisplay) {
        throw new UnsupportedOperationException("the complex engine has no output statement");
    }

    @Override
    public String getProgram(String... statements) {
        // Statements are joined without a trailing separator: ("a", "b") gives "a;\nb", and no
        // statements give "".
        return String.join(";\n", statements);
    }

    @Override
    public ScriptEngine getScriptEngine() {
        // Nothing is cached, so every caller gets its own engine instance.
        return new ComplexScriptEngine(this);
    }
}

/*
 * Contract for adding script variables: lang names the engine a handler serves, and getBindings
 * returns the extra variables.
 */
package com.github.valnorex.validationplus.script;

import java.util.Map;

import javax.script.ScriptEngine;

/**
 * @Description 自定义脚本变量绑定
 **/
public interface ScriptBindHandler {

    String lang();

    Map<String, Object> getBindings(ScriptEngine engine, String script, Object value);

}

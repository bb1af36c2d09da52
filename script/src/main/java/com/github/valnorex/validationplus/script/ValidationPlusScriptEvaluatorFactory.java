/*
 * Supplies Hibernate Validator with ValidationPlusScriptEngineScriptEvaluator instances so that
 * scripts get the custom bindings. Engines are looked up by language name in a ScriptEngineManager
 * owned by this factory.
 */
package com.github.valnorex.validationplus.script;

import java.util.Objects;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.hibernate.validator.internal.engine.scripting.DefaultScriptEvaluatorFactory;
import org.hibernate.validator.spi.scripting.ScriptEvaluationException;
import org.hibernate.validator.spi.scripting.ScriptEvaluator;
import org.hibernate.validator.spi.scripting.ScriptEvaluatorNotFoundException;

/**
 * @Description: 创建带自定义变量绑定的脚本执行器
 **/
public class ValidationPlusScriptEvaluatorFactory extends DefaultScriptEvaluatorFactory {
    private final ScriptEngineManager scriptEngineManager;


    public ValidationPlusScriptEvaluatorFactory() {
        super(ValidationPlusScriptEvaluatorFactory.class.getClassLoader());
        this.scriptEngineManager = new ScriptEngineManager();
    }

    /**
     * Throws ScriptEvaluatorNotFoundException when no installed engine answers to languageName,
     * such as a misspelt lang. Otherwise it wraps a fresh engine from the manager in the
     * binding-aware evaluator.
     */
    protected ScriptEvaluator createNewScriptEvaluator(String languageName) throws ScriptEvaluationException {
        // 获取默认的脚本引擎
        ScriptEngine scriptEngine = scriptEngineManager.getEngineByName(languageName);
        if (Objects.isNull(scriptEngine)) {
            throw new ScriptEvaluatorNotFoundException("No script engine found for lang: " + languageName);
        }
        // 转成自定义的脚本引擎
        return new ValidationPlusScriptEngineScriptEvaluator(scriptEngine);
    }
}

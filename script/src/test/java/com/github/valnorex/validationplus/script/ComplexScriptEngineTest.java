/*
 * Checks the "complex" language through the evaluator factory and directly through the JSR-223
 * engine. The tests expect scripts in QLExpress syntax to succeed and a single value to be bound
 * under a variable name. A script that no engine can run must end in ScriptEvaluationException.
 */
package com.github.valnorex.validationplus.script;

import static com.github.valnorex.validationplus.script.ValidationPlusScriptEvaluatorFactoryTest.single;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.github.valnorex.validationplus.script.ValidationPlusScriptEvaluatorFactoryTest.QlPerson;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptEngineManager;
import javax.script.SimpleBindings;

import org.hibernate.validator.spi.scripting.ScriptEvaluationException;
import org.hibernate.validator.spi.scripting.ScriptEvaluator;
import org.junit.jupiter.api.Test;

class ComplexScriptEngineTest {

    private final ScriptEvaluator evaluator = new ValidationPlusScriptEvaluatorFactory().getScriptEvaluatorByLanguageName("complex");

    @Test
    void triesEachEngineUntilOneRunsTheScript() {
        // "and" is QLExpress syntax. Age 10 in the third case gives false instead of an error.
        assertEquals(true, evaluator.evaluate("age >= 18 and name != null", single(new QlPerson(20, "bob"))));
        assertEquals(true, evaluator.evaluate("name == 'bob'", single(new QlPerson(20, "bob"))));
        assertEquals(false, evaluator.evaluate("age >= 18 and name != null", single(new QlPerson(10, "bob"))));
    }

    @Test
    void bindsASingleValueUnderTheMergedVariableName() {
        // The value 20 is bound to age, so 20 > 18 gives true.
        assertEquals(true, evaluator.evaluate("age > 18", single(20)));
    }

    @Test
    void scriptThatNoEngineRunsFails() {
        // "age >= )" cannot be parsed, and the failure reaches the caller as Hibernate's
        // ScriptEvaluationException.
        assertThrows(ScriptEvaluationException.class, () -> evaluator.evaluate("age >= )", single(20)));
    }

    @Test
    void readerScriptReachesEveryEngine() throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("age", 20);
        values.put("name", "bob");
        // This bypasses the evaluator and uses the Reader overload with explicit bindings, so both
        // variables are already named.
        Object result = new ScriptEngineManager().getEngineByName("complex")
                .eval(new StringReader("age >= 18 and name != null"), new SimpleBindings(values));
        assertEquals(true, result);
    }
}

/*
 * Plugs ValidationPlusScriptEvaluatorFactory into Hibernate Validator and checks @ScriptAssert
 * with the "aviator" and "ql" languages on beans. It also calls evaluators directly with a
 * one-entry map like the one Hibernate passes. The single helper builds that map under the alias
 * "$", and ComplexScriptEngineTest reuses it.
 */
package com.github.valnorex.validationplus.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.validation.Validation;
import javax.validation.Validator;

import org.hibernate.validator.HibernateValidator;
import org.hibernate.validator.constraints.ScriptAssert;
import org.hibernate.validator.spi.scripting.ScriptEvaluator;
import org.junit.jupiter.api.Test;

class ValidationPlusScriptEvaluatorFactoryTest {

    private final Validator validator = Validation.byProvider(HibernateValidator.class).configure()
            .scriptEvaluatorFactory(new ValidationPlusScriptEvaluatorFactory())
            .buildValidatorFactory().getValidator();

    /**
     * Hibernate binds the whole bean under the alias "$". The script still names the field age
     * directly, so the fields must be bound from that one value.
     */
    @ScriptAssert(lang = "aviator", script = "age >= 18", alias = "$")
    static class AviatorPerson {
        private final int age;

        AviatorPerson(int age) {
            this.age = age;
        }
    }

    @ScriptAssert(lang = "ql", script = "age >= 18 and name != null", alias = "$")
    static class QlPerson {
        private final int age;
        private final String name;

        QlPerson(int age, String name) {
            this.age = age;
            this.name = name;
        }
    }

    @Test
    void aviatorScriptAssertSeesTheBeanFields() {
        assertTrue(validator.validate(new AviatorPerson(20)).isEmpty());
        // Age 10 fails the script and gives exactly one violation.
        assertEquals(1, validator.validate(new AviatorPerson(10)).size());
    }

    @Test
    void qlScriptAssertSeesTheBeanFields() {
        assertTrue(validator.validate(new QlPerson(20, "bob")).isEmpty());
        assertEquals(1, validator.validate(new QlPerson(10, "bob")).size());
        // Age 20 passes, but a null name makes "name != null" false, so there is one violation.
        assertEquals(1, validator.validate(new QlPerson(20, null)).size());
    }

    @Test
    void aviatorBindsASingleValueUnderTheFreeVariable() {
        ScriptEvaluator evaluator = new ValidationPlusScriptEvaluatorFactory().getScriptEvaluatorByLanguageName("aviator");
        assertEquals(true, evaluator.evaluate("age > 18", single(20)));
        assertEquals(false, evaluator.evaluate("age > 18", single(10)));
        // Two free variables, a and b, leave no single name for the value, so binding fails. The
        // message must list them as "[a, b]".
        IllegalArgumentException exception = assertThrows(IllegalArgumentException.class,
                () -> evaluator.evaluate("a > b", single(20)));
        assertTrue(exception.getMessage().contains("[a, b]"), exception.getMessage());
    }

    @Test
    void qlBindsASingleValueUnderThis() {
        ScriptEvaluator evaluator = new ValidationPlusScriptEvaluatorFactory().getScriptEvaluatorByLanguageName("ql");
        // The QL path binds a single value under this, so 20 > 18 gives true.
        assertEquals(true, evaluator.evaluate("this > 18", single(20)));
    }

    /**
     * The key "$" matches the alias used on the annotated beans, so direct calls see the same
     * shape as Hibernate's bindings.
     */
    static Map<String, Object> single(Object value) {
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("$", value);
        return bindings;
    }
}

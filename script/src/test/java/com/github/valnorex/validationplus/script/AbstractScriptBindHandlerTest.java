/*
 * Checks how AviatorScriptBindHandler turns one validated value into script bindings. A map whose
 * class is outside java.util has its entries split into separate variables, while a plain HashMap
 * is bound whole. A bean has its instance fields bound, including inherited ones. Binding must
 * leave the variable names reported for a script unchanged.
 */
package com.github.valnorex.validationplus.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.github.valnorex.validationplus.script.aviator.AviatorScriptBindHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.jupiter.api.Test;

class AbstractScriptBindHandlerTest {

    /**
     * The "aviator" engine is found through ScriptEngineManager service lookup, so it must be
     * registered on the test classpath.
     */
    private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("aviator");
    private final AviatorScriptBindHandler handler = new AviatorScriptBindHandler();

    /**
     * Declared in a test package, so it is not a java.util class.
     */
    static class OwnMap extends HashMap<Object, Object> {
    }

    static class Base {
        private final String name = "bob";
    }

    static class Child extends Base {
        static int counter = 7;
        private final int age = 20;
    }

    @Test
    void mapsOutsideTheExcludedPackagesAreSplitAndOthersAreOneValue() {
        OwnMap ownMap = new OwnMap();
        ownMap.put(1, "one");
        // Each entry becomes its own binding with the key turned into a string: key 1 becomes "1".
        // The script's free variable x is not bound.
        Map<String, Object> bindings = handler.getBindings(engine, "x == nil", ownMap);
        assertEquals("one", bindings.get("1"));
        assertFalse(bindings.containsKey("x"));

        // The same entries in a java.util.HashMap are bound as one value under x.
        HashMap<Object, Object> plainMap = new HashMap<>(ownMap);
        bindings = handler.getBindings(engine, "x == nil", plainMap);
        assertFalse(bindings.containsKey("1"));
        assertSame(plainMap, bindings.get("x"));
    }

    @Test
    void beanBindsSuperclassFieldsButNoStaticFields() {
        // age comes from Child and name from Base. The static counter must be left out.
        Map<String, Object> bindings = handler.getBindings(engine, "age > 18", new Child());
        assertEquals(20, bindings.get("age"));
        assertEquals("bob", bindings.get("name"));
        assertFalse(bindings.containsKey("counter"));
    }

    @Test
    void bindingLeavesTheCachedVariableNamesUnchanged() {
        // With the single value 20 bound under age, the names for the script must still be
        // reported as this and age, in source order.
        String script = "this > 18 && age > 1";
        assertEquals(20, handler.getBindings(engine, script, 20).get("age"));
        assertEquals(Arrays.asList("this", "age"), handler.getVariableNames(engine, script, true));
    }
}

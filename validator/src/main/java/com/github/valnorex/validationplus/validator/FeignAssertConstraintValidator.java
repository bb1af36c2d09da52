/*
 * Resolves the Feign client annotation by name at runtime and hands it to the inherited validator,
 * or null if it is absent.
 */
package com.github.valnorex.validationplus.validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.util.ClassUtils;

@ConditionalOnClass(name = "org.springframework.cloud.openfeign.FeignClient")
public class FeignAssertConstraintValidator extends AssertConstraintValidator {
    private static final Logger log = LoggerFactory.getLogger(FeignAssertConstraintValidator.class);
    @Override
    protected Class<?> getAnnotationClass() {
        try {
            // Looking it up by string lets this class compile without a direct Feign dependency.
            return ClassUtils.forName("org.springframework.cloud.openfeign.FeignClient", this.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            log.debug(e.getMessage());
            // A missing class yields null instead of an exception.
            return null;
        }
    }
}

/*
 * A Spring bean post-processor that advises every bean whose class, superclass or interface
 * carries the annotation a subclass names. The advice is a MethodValidationInterceptor, so method
 * parameters and return values are checked against their constraints on each call. The advisor is
 * built in afterPropertiesSet, which Spring calls before the processor advises other beans.
 */
package com.github.valnorex.validationplus.validator;

import java.lang.annotation.Annotation;
import java.util.Objects;

import org.springframework.aop.framework.autoproxy.AbstractBeanFactoryAwareAdvisingPostProcessor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.validation.beanvalidation.MethodValidationInterceptor;

/**
 * @Description 校验标注了指定注解的bean（或其接口）的方法参数和返回值
 **/
public abstract class AssertConstraintValidator extends AbstractBeanFactoryAwareAdvisingPostProcessor
        implements InitializingBean {

    /**
     * The annotation that marks the beans whose calls are validated; null advises nothing.
     */
    protected abstract Class<?> getAnnotationClass();

    @Override
    @SuppressWarnings("unchecked")
    public void afterPropertiesSet() {
        // Read once here. The pointcut keeps whatever annotation was returned at this point.
        Class<?> annotationClass = getAnnotationClass();
        if (Objects.nonNull(annotationClass)) {
            // With true, the pointcut also matches annotations found on superclasses and
            // interfaces, which is how beans like client interfaces are matched.
            this.advisor = new DefaultPointcutAdvisor(
                    new AnnotationMatchingPointcut((Class<? extends Annotation>) annotationClass, true),
                    new MethodValidationInterceptor());
        }
    }
}

/*
 * Before any public method in a controller package under io.wellazo runs, checks its arguments
 * against the Bean Validation constraints on its parameters. If any is broken, the call is stopped
 * with a ConstraintViolationException holding every violation; otherwise the method runs and its
 * result is returned as is.
 */
package io.wellazo.gateway.boot.starter.validation;

import java.lang.reflect.Method;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validation;
import javax.validation.executable.ExecutableValidator;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * 切面参数校验
 *
 * 方法执行前按 JSR-303 约束校验参数（参数上的约束及 @Valid 参数），不通过则抛出 ConstraintViolationException
 */
@Aspect
public class ValidationAspect {

    /**
     * Built once per aspect instance from the default validator factory and reused for every call.
     */
    private ExecutableValidator validator = Validation.buildDefaultValidatorFactory().getValidator().forExecutables();

    /**
     * 定义切点，与日志切面相同
     */
    @Pointcut("execution(public * io.wellazo..controller..*(..))")
    public void jpMethod() {
    }

    @Around("jpMethod()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        Method method = ((MethodSignature) joinPoint.getSignature()).getMethod();
        Set<ConstraintViolation<Object>> violations = validator.validateParameters(joinPoint.getTarget(), method, joinPoint.getArgs());
        if (!violations.isEmpty()) {
            throw new ConstraintViolationException(violations);
        }
        return joinPoint.proceed();
    }
}

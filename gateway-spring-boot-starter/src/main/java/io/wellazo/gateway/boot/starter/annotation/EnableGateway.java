package io.wellazo.gateway.boot.starter.annotation;

import io.wellazo.gateway.boot.starter.config.GatewayAutoConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 启用网关注解
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({GatewayAutoConfiguration.class})
public @interface EnableGateway {
    
}

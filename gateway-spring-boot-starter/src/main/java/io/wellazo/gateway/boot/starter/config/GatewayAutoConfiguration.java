/*
 * Wires the gateway into a servlet application. Component scanning of the gateway packages
 * supplies the Router and any gateway Filter beans, which are combined into one GatewayFilter
 * registered on every path. The logging and validation aspects are also exposed as beans.
 */
package io.wellazo.gateway.boot.starter.config;

import io.wellazo.gateway.GatewayFilter;
import io.wellazo.gateway.boot.starter.logging.LogAspect;
import io.wellazo.gateway.boot.starter.validation.ValidationAspect;
import io.wellazo.gateway.filter.Filter;
import io.wellazo.gateway.router.Router;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 网关自动装配启动器
 */
@Configuration
@ComponentScan(value ={"io.wellazo.gateway"})
public class GatewayAutoConfiguration {

    // Required: startup fails if scanning provides no Router bean.
    @Autowired
    Router router;//路由器

    // With required=false and this initializer, the list stays empty rather than null when no
    // gateway Filter beans exist.
    @Autowired(required = false)
    List<Filter> filterList = new ArrayList<>();

    /**
     * 注册网关过滤器
     */
    @Bean
    public FilterRegistrationBean gatewayFilterRegistration(){

        //添加过滤器
        GatewayFilter gatewayFilter = new GatewayFilter()
                .setRouter(router)
                .addFilters(filterList);

        //注册网关过滤器
        FilterRegistrationBean registration = new FilterRegistrationBean();
        // Registration order is set to -1 below, and lower orders run earlier, so LogFilter,
        // ordered -10, wraps this filter.
        registration.setFilter(gatewayFilter);
        registration.setName("gatewayFilter");
        registration.addUrlPatterns("/*");

        //过滤器优先级设置
        registration.setOrder(-1);

        return registration;
    }

    /**
     * 日志处理
     */
    @Bean
    LogAspect logAspect(){
        // Registered as a bean so Spring applies its @Around advice to matching controller
        // methods.
        return new LogAspect();
    }

    /**
     * 校验处理
     */
    @Bean
    ValidationAspect validationAspect(){
        return new ValidationAspect();
    }

}

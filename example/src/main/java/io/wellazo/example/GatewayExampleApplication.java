/*
 * Starts a Spring Boot app with the gateway enabled and gives it a Router and a RestTemplate.
 * Requests for exactly /hello, and for any path starting with /api/, go to the address in the
 * gateway.target property.
 */
package io.wellazo.example;

import io.wellazo.gateway.boot.starter.annotation.EnableGateway;
import io.wellazo.gateway.router.Router;
import io.wellazo.gateway.router.RouterBuilder;
import io.wellazo.gateway.router.config.RouterConfigBuilder;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

/**
 * 网关示例：/hello 精确路由，/api/ 前缀路由，均转发到 gateway.target
 */
@SpringBootApplication
@EnableGateway
public class GatewayExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(GatewayExampleApplication.class, args);
    }

    /**
     * gateway.target has no default, so the context fails to start if the property is missing.
     */
    @Bean
    Router router(@Value("${gateway.target}") String target) {
        return RouterBuilder.newRouter(RouterConfigBuilder.instance()
                .route(new String[]{"/hello"}, target)
                .preRoute(new String[]{"/api/"}, target)
                .get());
    }

    @Bean
    RestTemplate restTemplate() {
        return new RestTemplate();
    }
}

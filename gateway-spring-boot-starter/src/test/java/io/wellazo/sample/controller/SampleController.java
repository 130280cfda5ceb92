/*
 * Serves /local: a greeting needing a non-blank name, two endpoints that always throw (an
 * ApplicationException with code 40001, an IllegalStateException), and a user post whose JSON body
 * is validated.
 */
package io.wellazo.sample.controller;

import io.wellazo.core.exception.ApplicationException;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Test app's own controller, under io.wellazo..controller so LogAspect and ValidationAspect apply.
 */
@RestController
@RequestMapping("/local")
public class SampleController {

    @GetMapping("/hello")
    public Object hello(@NotBlank(message = "name is required") @RequestParam String name) {
        return "hello " + name;
    }

    @GetMapping("/fail")
    public Object fail() {
        throw new ApplicationException(40001, "order missing");
    }

    @GetMapping("/boom")
    public Object boom() {
        throw new IllegalStateException("boom");
    }

    @PostMapping("/users")
    public Object addUser(@Valid @RequestBody User user) {
        return user.getName();
    }

    public static class User {

        @NotBlank(message = "user name is required")
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}

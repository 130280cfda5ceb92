/*
 * Serves /plain: a greeting that needs a non-blank name, and two endpoints that always throw, one
 * an ApplicationException with code 40002, the other an IllegalStateException.
 */
package io.wellazo.sample;

import io.wellazo.core.exception.ApplicationException;

import javax.validation.constraints.NotBlank;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Test app's controller outside io.wellazo..controller: no gateway aspect wraps it.
 */
@RestController
@Validated
public class PlainController {

    @GetMapping("/plain/hello")
    public String hello(@NotBlank(message = "name is required") @RequestParam String name) {
        return "hello " + name;
    }

    @GetMapping("/plain/refused")
    public String refused() {
        throw new ApplicationException(40002, "refused");
    }

    @GetMapping("/plain/broken")
    public String broken() {
        throw new IllegalStateException("broken");
    }
}

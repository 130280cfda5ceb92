/*
 * Runs the test app on a random port and calls it through TestRestTemplate; each test sets what
 * the mocked upstream must receive and answer, sends a request and checks the reply. /exact and
 * paths under /api/ are routed, and other paths reach the app's own controllers, where the gateway
 * filter, the aspects and the error replies are checked. Error replies are JSON with a numeric
 * code and a msg, read by assertResult.
 */
package io.wellazo.sample;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.wellazo.core.exception.ApplicationException;
import io.wellazo.gateway.boot.starter.annotation.EnableGateway;
import io.wellazo.gateway.filter.Filter;
import io.wellazo.gateway.router.Router;
import io.wellazo.gateway.router.RouterBuilder;
import io.wellazo.gateway.router.config.RouterConfig;
import io.wellazo.gateway.router.config.RouterConfigBuilder;
import io.wellazo.gateway.router.dispatch.RouteDispatchForUpload;
import io.wellazo.sample.controller.SampleController;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The starter's jobs, through a test app that enables the gateway; the upstream is a
 * MockRestServiceServer bound to the app's RestTemplate.
 */
@SpringBootTest(classes = GatewayStarterTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class GatewayStarterTest {

    /**
     * Used only as an address: calls to it are answered by the mock bound to the RestTemplate, so
     * nothing has to listen there.
     */
    static final String TARGET = "http://localhost:8081";

    @SpringBootApplication
    @EnableGateway
    static class App {

        @Bean
        Router router() {
            // One exact route and one prefix route, both to TARGET; the tests pick paths on either
            // side of them.
            return RouterBuilder.newRouter(RouterConfigBuilder.instance()
                    .route(new String[]{"/exact"}, TARGET)
                    .preRoute(new String[]{"/api/"}, TARGET)
                    .get());
        }

        @Bean
        RestTemplate restTemplate() {
            // The mock upstream binds to this bean, so only requests sent through it are matched
            // against the expectations.
            return new RestTemplate();
        }

        // marks every response, refuses requests that carry X-Deny
        @Bean
        Filter guard() {
            // Runs before routing; a thrown ApplicationException ends the request, and the test
            // expects a result with code 40300 and msg denied.
            return (request, response) -> {
                response.setHeader("X-Gateway-Filter", "ran");
                if (request.getHeader("X-Deny") != null) {
                    throw new ApplicationException(40300, "denied");
                }
            };
        }
    }

    @Configuration
    @EnableGateway
    static class NoFilterApp {

        @Bean
        Router router() {
            return RouterBuilder.newRouter(new RouterConfig());
        }

        @Bean
        RestTemplate restTemplate() {
            return new RestTemplate();
        }
    }

    @Autowired
    RestTemplate restTemplate;

    @Autowired
    TestRestTemplate client;

    /**
     * Rebuilt for each test, so expectations from one test never carry over.
     */
    MockRestServiceServer upstream;

    @BeforeEach
    void bindUpstream() {
        // Binding replaces the RestTemplate's request factory, so from here its calls are answered
        // from this test's expectations.
        upstream = MockRestServiceServer.bindTo(restTemplate).build();
    }

    @AfterEach
    void verifyUpstream() {
        // Fails the test if any expected upstream request was not made.
        upstream.verify();
    }

    @Test
    void enableGatewayStartsWithoutGatewayFilters() {
        // Separate context from the running app; it passes if startup succeeds and the gateway's
        // filter registration bean exists with no Filter defined.
        new WebApplicationContextRunner().withUserConfiguration(NoFilterApp.class)
                .run(context -> assertThat(context).hasNotFailed().hasBean("gatewayFilterRegistration"));
    }

    @Test
    void exactRouteForwardsFormParamsInQueryAndBody() {
        // The field is expected twice: in the query string, percent-encoded (+ as %2B, & as %26,
        // space as %20), and decoded in the form body.
        upstream.expect(requestTo(TARGET + "/exact?name=C%2B%2B%20%26%20Java"))
                .andExpect(method(HttpMethod.POST))
                .andExpect(content().formDataContains(Map.of("name", "C++ & Java")))
                .andRespond(withStatus(HttpStatus.CREATED).body("saved").contentType(MediaType.TEXT_PLAIN));
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("name", "C++ & Java");

        // A map of strings with no content type is sent as application/x-www-form-urlencoded.
        ResponseEntity<String> response = client.postForEntity("/exact", form, String.class);

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        assertThat(response.getBody()).isEqualTo("saved");
        assertThat(response.getHeaders().getContentType().isCompatibleWith(MediaType.TEXT_PLAIN)).isTrue();
    }

    @Test
    void prefixRouteForwardsAnyUriUnderIt() {
        // The space is sent as %20 by the client and expected upstream in the same form.
        upstream.expect(requestTo(TARGET + "/api/users/tom%20lee"))
                .andExpect(method(HttpMethod.GET))
                .andRespond(withSuccess("<user id=\"7\"/>", MediaType.APPLICATION_XML));

        ResponseEntity<String> response = client.getForEntity("/api/users/tom lee", String.class);

        assertThat(response.getBody()).isEqualTo("<user id=\"7\"/>");
        assertThat(response.getHeaders().getContentType().isCompatibleWith(MediaType.APPLICATION_XML)).isTrue();
    }

    @Test
    void unroutedRequestsReachTheAppsOwnHandlers() {
        assertThat(client.getForObject("/local/hello?name=tom", String.class)).isEqualTo("hello tom");
    }

    @Test
    void jsonBodyIsForwardedAsItIsWithHeadersAndMethod() {
        // Compared as a string upstream, so the body must arrive byte for byte, its irregular
        // spacing included.
        String json = "{\"id\": 7,\"note\":\"a b\"}";
        upstream.expect(requestTo(TARGET + "/api/orders/7?notify=true"))
                .andExpect(method(HttpMethod.PUT))
                .andExpect(header("X-Trace", "t-1"))
                .andExpect(content().string(json))
                .andRespond(withSuccess("{\"ok\":true}", MediaType.APPLICATION_JSON));

        // Method, query string, a custom header and the JSON body must all reach the upstream.
        ResponseEntity<String> response = client.exchange(RequestEntity.put(URI.create("/api/orders/7?notify=true"))
                .header("X-Trace", "t-1").contentType(MediaType.APPLICATION_JSON).body(json), String.class);

        assertThat(response.getBody()).isEqualTo("{\"ok\":true}");
        assertThat(response.getHeaders().getContentType().isCompatibleWith(MediaType.APPLICATION_JSON)).isTrue();
    }

    @Test
    void multipartFieldsAreForwardedAsMultipart() {
        upstream.expect(requestTo(TARGET + "/api/my%20profile"))
                .andExpect(method(HttpMethod.POST))
                .andExpect(content().contentTypeCompatibleWith(MediaType.MULTIPART_FORM_DATA))
                .andExpect(content().string(allOf(containsString("name=\"nick\""), containsString("\r\n\r\njerry\r\n"),
                        containsString("name=\"city\""), containsString("\r\n\r\nparis\r\n"))))
                .andRespond(withSuccess("ok", MediaType.TEXT_PLAIN));
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("nick", "jerry");
        form.add("city", "paris");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        assertThat(client.postForObject("/api/my profile", new HttpEntity<>(form, headers), String.class)).isEqualTo("ok");
    }

    @Test
    void repliesWithoutContentTypeKeepTheirStatus() {
        // One expectation serves all three requests; the 202 reply has neither body nor content
        // type.
        upstream.expect(ExpectedCount.times(3), requestTo(TARGET + "/api/empty")).andRespond(withStatus(HttpStatus.ACCEPTED));

        // Form, JSON and multipart, each with an empty body; text/plain is left out because the
        // gateway rejects it, as logFilterTurnsDownstreamExceptionsIntoResult shows.
        for (MediaType type : List.of(MediaType.APPLICATION_FORM_URLENCODED, MediaType.APPLICATION_JSON, MediaType.MULTIPART_FORM_DATA)) {
            RequestEntity<?> request = RequestEntity.post(URI.create("/api/empty")).contentType(type).body(new LinkedMultiValueMap<>());
            ResponseEntity<String> response = client.exchange(request, String.class);
            assertThat(response.getStatusCode()).isEqualTo(HttpStatus.ACCEPTED);
            // An upstream reply with no body gives a null body here, not an empty string.
            assertThat(response.getBody()).isNull();
        }
    }

    @Test
    void uploadSendsEveryItemAsAFilePartAndKeepsNoTempFile() throws Exception {
        String big = "C".repeat(5000);
        // Parts are sent as one, two and three but expected upstream all under the name file, each
        // keeping its filename.
        upstream.expect(requestTo(TARGET + "/upload"))
                .andExpect(method(HttpMethod.POST))
                .andExpect(content().string(allOf(containsString("name=\"file\"; filename=\"a.txt\""),
                        containsString("name=\"file\"; filename=\"b.txt\""), containsString(big))))
                .andRespond(withStatus(HttpStatus.CREATED).body("stored"));
        MockHttpServletResponse response = new MockHttpServletResponse();

        new RouteDispatchForUpload().dispatch(multipart("--B\r\n"
                + "Content-Disposition: form-data; name=\"one\"; filename=\"a.txt\"\r\n\r\nAAA\r\n--B\r\n"
                + "Content-Disposition: form-data; name=\"two\"; filename=\"b.txt\"\r\n\r\nBBB\r\n--B\r\n"
                + "Content-Disposition: form-data; name=\"three\"; filename=\"c.txt\"\r\n\r\n" + big + "\r\n--B--\r\n"),
                response, TARGET + "/upload");

        assertThat(response.getStatus()).isEqualTo(201);
        assertThat(response.getContentAsString()).isEqualTo("stored");
        // The directory must exist after dispatch, since list() returns null for a missing one and
        // the check would fail, and it must hold no files.
        assertThat(new File("./uploadFileTemp").list()).isEmpty();
        // A body holding only the closing boundary has no parts, and dispatch is expected to throw
        // ServletException.
        assertThatThrownBy(() -> new RouteDispatchForUpload().dispatch(multipart("--B--\r\n"),
                new MockHttpServletResponse(), TARGET + "/upload")).isInstanceOf(ServletException.class);
    }

    @Test
    void gatewayFiltersRunBeforeRoutingOnEveryRequest() {
        upstream.expect(requestTo(TARGET + "/api/ping")).andRespond(withSuccess("pong", MediaType.TEXT_PLAIN));

        assertThat(client.getForEntity("/api/ping", String.class).getHeaders().getFirst("X-Gateway-Filter")).isEqualTo("ran");
        assertThat(client.getForEntity("/local/hello?name=tom", String.class).getHeaders().getFirst("X-Gateway-Filter")).isEqualTo("ran");
        // With X-Deny the filter throws, and its code and message come back as the result.
        assertResult(client.exchange(RequestEntity.get(URI.create("/api/ping")).header("X-Deny", "1").build(), String.class),
                40300, "denied");
    }

    @Test
    void logFilterTurnsDownstreamExceptionsIntoResult() {
        upstream.expect(requestTo(TARGET + "/api/down")).andRespond(withServerError());

        // text/plain is not forwarded; the reply is a 50000 result naming the content type.
        assertResult(client.exchange(RequestEntity.post(URI.create("/api/x")).contentType(MediaType.TEXT_PLAIN).body("x"), String.class),
                50000, "unsupport request contentType:text/plain");
        // An upstream 500 becomes a 50000 result whose message contains 500.
        assertResult(client.getForEntity("/api/down", String.class), 50000, "500");
        // PlainController errors still become results: an ApplicationException keeps its code and
        // message, any other exception gets 60000.
        assertResult(client.getForEntity("/plain/refused", String.class), 40002, "refused");
        assertResult(client.getForEntity("/plain/broken", String.class), 60000, "broken");
    }

    @Test
    void logAspectReturnsResultForControllerExceptions(@Autowired SampleController controller, CapturedOutput output) {
        // The controller is called directly, so a request is put in the holder; the log line
        // checked below takes its URL from it, and finally always clears it.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest("GET", "/local/fail")));
        try {
            // The aspect turns both exceptions into returned result objects, so nothing is thrown
            // here.
            assertThat(controller.fail()).extracting("code", "msg").containsExactly(40001, "order missing");
            assertThat(controller.boom()).extracting("code", "msg").containsExactly(60000, "boom");
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
        assertThat(output.getOut().lines().filter(line -> line.contains("LogAspect")))
                .anyMatch(line -> line.contains("request error,request url:/local/fail") && line.contains("errorCode:40001"));
    }

    @Test
    void validationAspectStopsCallsThatBreakConstraints() {
        // A blank name on SampleController is stopped by ValidationAspect and comes back as a
        // 60000 result.
        assertResult(client.getForEntity("/local/hello?name=", String.class), 60000, "name is required");
    }

    @Test
    void adviceTurnsValidationExceptionsIntoResult() {
        // A @Valid body with a blank name, and PlainController's @NotBlank parameter checked by
        // Spring's own method validation, both end as 60000 results.
        assertResult(client.postForEntity("/local/users", Map.of("name", ""), String.class), 60000, "user name is required");
        assertResult(client.getForEntity("/plain/hello?name=", String.class), 60000, "name is required");
    }

    /**
     * Reads the body as JSON; code must match exactly and msg only needs to contain msgPart.
     */
    static void assertResult(ResponseEntity<String> response, int code, String msgPart) {
        JSONObject result = JSON.parseObject(response.getBody());
        assertThat(result.getIntValue("code")).isEqualTo(code);
        assertThat(result.getString("msg")).contains(msgPart);
    }

    /**
     * Raw multipart POST with boundary B; bodies must use that boundary and CRLF line ends.
     */
    static MockHttpServletRequest multipart(String body) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload");
        request.setContentType("multipart/form-data; boundary=B");
        request.setContent(body.getBytes());
        return request;
    }
}

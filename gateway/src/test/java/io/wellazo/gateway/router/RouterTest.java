/*
 * Tests routing without a Spring context: one shared router with two exact routes and an /api/
 * prefix route, fed mock GET requests, checks which URIs are dispatched and to what URL. It also
 * covers routers with no routes and mapping method names to HttpMethod.
 */
package io.wellazo.gateway.router;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.wellazo.core.exception.SystemException;
import io.wellazo.gateway.router.config.RouterConfig;
import io.wellazo.gateway.router.config.RouterConfigBuilder;
import io.wellazo.gateway.router.util.RouterUtils;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class RouterTest {

    /**
     * /api/special is both exact and under /api/, and its expected target shows the exact route
     * taking precedence.
     */
    static Router router = RouterBuilder.newRouter(RouterConfigBuilder.instance()
            .route(new String[]{"/exact", "/api/special"}, "http://exact.local")
            .preRoute(new String[]{"/api/"}, "http://prefix.local")
            .get());

    MockHttpServletResponse response = new MockHttpServletResponse();

    @Test
    void exactRoutesMatchWholeUriAndPrefixRoutesItsStart() {
        assertTrue(router.isNeedDispatch(request("/exact"), response));
        assertEquals("http://exact.local/exact", router.getDispatchUrl(request("/exact"), response));
        assertTrue(router.isNeedDispatch(request("/api/users/7"), response));
        assertEquals("http://prefix.local/api/users/7", router.getDispatchUrl(request("/api/users/7"), response));
        assertEquals("http://exact.local/api/special", router.getDispatchUrl(request("/api/special"), response));

        // Exact routes must match the whole URI, and the prefix includes its trailing slash, so
        // /apix is not routed.
        assertFalse(router.isNeedDispatch(request("/exact/more"), response));
        assertFalse(router.isNeedDispatch(request("/apix"), response));
        assertFalse(router.isNeedDispatch(request("/other"), response));
        // Unrouted URIs give a null URL, not an exception.
        assertNull(router.getDispatchUrl(request("/other"), response));
    }

    @Test
    void withoutRoutesNothingIsDispatched() {
        assertFalse(new Router().isNeedDispatch(request("/exact"), response));
        assertFalse(RouterBuilder.newRouter(new RouterConfig()).isNeedDispatch(request("/exact"), response));
    }

    @Test
    void methodsMapInAnyCaseAndOthersAreRejected() {
        // Method names match in any case; others throw SystemException naming the method in lower
        // case.
        assertEquals(HttpMethod.GET, RouterUtils.getMethod(new MockHttpServletRequest("Get", "/")));
        assertEquals(HttpMethod.DELETE, RouterUtils.getMethod(new MockHttpServletRequest("DELETE", "/")));
        SystemException e = assertThrows(SystemException.class,
                () -> RouterUtils.getMethod(new MockHttpServletRequest("CONNECT", "/")));
        assertEquals("not support http method type:connect", e.getMessage());
    }

    MockHttpServletRequest request(String uri) {
        return new MockHttpServletRequest("GET", uri);
    }
}

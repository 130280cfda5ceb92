/*
 * Pre-routing hook that GatewayFilter invokes with every HTTP request and response.
 */
package io.wellazo.gateway.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Filter {

    void handle(HttpServletRequest httpRequest, HttpServletResponse httpResponse);
}

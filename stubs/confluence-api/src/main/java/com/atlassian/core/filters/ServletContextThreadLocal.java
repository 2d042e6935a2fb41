// Stand-in for Confluence's API: the request and response of the current thread.
package com.atlassian.core.filters;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The host sets both at the start of each request with {@link #setRequest} and
 * {@link #setResponse}, and clears them with null at its end.
 */
public final class ServletContextThreadLocal {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();

    private ServletContextThreadLocal() {
    }

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }

    public static HttpServletResponse getResponse() {
        return RESPONSE.get();
    }

    public static void setResponse(HttpServletResponse response) {
        RESPONSE.set(response);
    }
}

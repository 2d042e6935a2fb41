// Stand-in for Confluence (the host): REST methods answer anonymous callers only with @AnonymousAllowed.
package confluencehost.web;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/** A method without the annotation (on it or on its class) refuses a caller with no user: 401. */
public class AnonymousAllowedFilterFactory implements ResourceFilterFactory {
    private static final ResourceFilter LOGGED_IN_ONLY = new ResourceFilter() {
        @Override
        public ContainerRequestFilter getRequestFilter() {
            return request -> {
                if (AuthenticatedUserThreadLocal.isAnonymousUser()) {
                    throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                            .type(MediaType.APPLICATION_JSON_TYPE)
                            .entity("{\"message\":\"Client must be authenticated to access this resource.\",\"status-code\":401}")
                            .build());
                }
                return request;
            };
        }

        @Override
        public ContainerResponseFilter getResponseFilter() {
            return null;
        }
    };

    @Override
    public List<ResourceFilter> create(AbstractMethod method) {
        // Only the method and its resource class are checked here; the Atlassian REST plugin also
        // honours the annotation placed on the package.
        if (method.isAnnotationPresent(AnonymousAllowed.class)
                || method.getResource().getResourceClass().isAnnotationPresent(AnonymousAllowed.class)) {
            return null;
        }
        return Collections.singletonList(LOGGED_IN_ONLY);
    }
}

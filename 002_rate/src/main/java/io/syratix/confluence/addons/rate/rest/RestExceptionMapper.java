/*
 * Registers Confluence's ServiceExceptionMapper as a JAX-RS provider for this plugin, inheriting
 * all of its mapping unchanged.
 */
package io.syratix.confluence.addons.rate.rest;

import com.atlassian.confluence.rest.api.exception.ServiceExceptionMapper;

import javax.ws.rs.ext.Provider;

@Provider
public class RestExceptionMapper extends ServiceExceptionMapper {

    protected void _annotateThisClassWithProvider() {
    }

}

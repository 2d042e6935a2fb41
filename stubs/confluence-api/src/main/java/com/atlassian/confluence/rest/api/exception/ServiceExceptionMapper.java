// Stand-in for Confluence's API: turns a ServiceException thrown by a REST resource into a response.
package com.atlassian.confluence.rest.api.exception;

import com.atlassian.confluence.api.service.exceptions.ReadOnlyException;
import com.atlassian.confluence.api.service.exceptions.ServiceException;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/** A subclass annotated with @Provider is registered; the body is {"statusCode": ..., "message": ...}. */
public abstract class ServiceExceptionMapper implements ExceptionMapper<ServiceException> {
    @Override
    public Response toResponse(ServiceException exception) {
        int status = exception instanceof ReadOnlyException ? 405 : 500;
        Map<String, Object> entity = new LinkedHashMap<>();
        entity.put("statusCode", status);
        entity.put("message", exception.getMessage());
        return Response.status(status).entity(entity).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    /** Forces subclasses to exist, so that they carry @Provider. */
    protected abstract void _annotateThisClassWithProvider();
}

// Stand-in for Confluence's API: base of the service exceptions that REST maps to a status.
package com.atlassian.confluence.api.service.exceptions;

public class ServiceException extends RuntimeException {
    public ServiceException(String message) {
        super(message);
    }
}

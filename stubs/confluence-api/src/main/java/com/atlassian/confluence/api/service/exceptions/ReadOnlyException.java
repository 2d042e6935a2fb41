// Stand-in for Confluence's API: thrown when a write is tried while the site is read-only.
package com.atlassian.confluence.api.service.exceptions;

public class ReadOnlyException extends ServiceException {
    public ReadOnlyException(String message) {
        super(message);
    }
}

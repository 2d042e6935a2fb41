package io.syratix.atlassian.sdk.auiforms.exceptions;

/**
 * Thrown when a form cannot be read, parsed or saved.
 */
public class FormException extends Exception {

    private static final long serialVersionUID = 1L;

    public FormException(final String message) {
        super(message);
    }

    public FormException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public FormException(final Throwable cause) {
        super(cause);
    }
}

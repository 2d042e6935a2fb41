// Stand-in for Confluence's API: a macro that fails to render.
package com.atlassian.renderer.v2.macro;

public class MacroException extends Exception {

    public MacroException(String message) {
        super(message);
    }

    public MacroException(String message, Throwable cause) {
        super(message, cause);
    }
}

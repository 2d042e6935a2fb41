// Stand-in for Confluence's API: a wiki macro.
package com.atlassian.renderer.v2.macro;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import java.util.Map;

/**
 * Declares only hasBody, getBodyRenderMode and execute, while Confluence's Macro also has isInline
 * and WYSIWYG methods.
 */
public interface Macro {

    boolean hasBody();

    RenderMode getBodyRenderMode();

    String execute(Map parameters, String body, RenderContext renderContext) throws MacroException;
}

// Stand-in for Confluence's API: renders a Velocity template of the plugin.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {

    /** Renders the template (a path on the plugin's classpath) with the context into the writer. */
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}

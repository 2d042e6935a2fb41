// Stand-in for Confluence (the host): the Velocity 1.7 engine of VelocityUtils, reading templates from the classpath.
package confluencehost.services;

import com.atlassian.confluence.util.velocity.VelocityUtils;

import java.io.Writer;
import java.util.Map;

import javax.inject.Named;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/** Used by each plugin's TemplateRenderer and the web interface. */
@Named("hostVelocity")
public class HostVelocity {
    private final VelocityEngine engine = VelocityUtils.getVelocityEngine();

    public VelocityEngine getEngine() {
        return engine;
    }

    /** Renders the template (a classpath path; a leading "/" is allowed) with the context. */
    public void render(String templateName, Map<String, Object> context, Writer writer) {
        String name = templateName.startsWith("/") ? templateName.substring(1) : templateName;
        engine.getTemplate(name, "UTF-8").merge(new VelocityContext(context), writer);
    }
}

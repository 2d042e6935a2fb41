// Stand-in for Confluence (the host): the Velocity 1.7 engine reading templates from the classpath.
package confluencehost.services;

import java.io.Writer;
import java.util.Map;

import javax.inject.Named;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.CommonsLogLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/** Used by VelocityUtils and by each plugin's TemplateRenderer. */
@Named("hostVelocity")
public class HostVelocity {
    private final VelocityEngine engine = new VelocityEngine();

    public HostVelocity() {
        engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "class");
        engine.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
        engine.setProperty("class.resource.loader.cache", "true");
        engine.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        engine.setProperty(RuntimeConstants.OUTPUT_ENCODING, "UTF-8");
        engine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, CommonsLogLogChute.class.getName());
        engine.init();
    }

    public VelocityEngine getEngine() {
        return engine;
    }

    /** Renders the template (a classpath path; a leading "/" is allowed) with the context. */
    public void render(String templateName, Map<String, Object> context, Writer writer) {
        String name = templateName.startsWith("/") ? templateName.substring(1) : templateName;
        engine.getTemplate(name, "UTF-8").merge(new VelocityContext(context), writer);
    }
}

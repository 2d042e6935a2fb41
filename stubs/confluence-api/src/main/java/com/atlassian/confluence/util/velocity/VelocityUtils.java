// Stand-in for Confluence's API: renders a Velocity template from the classpath.
package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Renders with Velocity 1.7 from the classpath (UTF-8); the host renders its plugins' templates with
 * the same engine.
 */
public class VelocityUtils {
    private static final VelocityEngine VELOCITY_ENGINE = new VelocityEngine();

    static {
        VELOCITY_ENGINE.setProperty(RuntimeConstants.RESOURCE_LOADER, "class");
        VELOCITY_ENGINE.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
        VELOCITY_ENGINE.setProperty("class.resource.loader.cache", "true");
        VELOCITY_ENGINE.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        VELOCITY_ENGINE.setProperty(RuntimeConstants.OUTPUT_ENCODING, "UTF-8");
        VELOCITY_ENGINE.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName());
        VELOCITY_ENGINE.init();
    }

    public static String getRenderedTemplate(String templateName, Map<String, Object> context) {
        Template template = VELOCITY_ENGINE.getTemplate(templateName, "UTF-8");
        StringWriter writer = new StringWriter();
        template.merge(new VelocityContext(context), writer);
        return writer.toString();
    }

    public static VelocityEngine getVelocityEngine() {
        return VELOCITY_ENGINE;
    }
}

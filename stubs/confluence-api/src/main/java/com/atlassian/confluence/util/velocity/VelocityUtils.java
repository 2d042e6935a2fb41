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
 * Renders with Velocity 1.7. The default engine reads templates from the classpath (UTF-8); the host
 * may set its own engine with {@link #setVelocityEngine(VelocityEngine)}.
 */
public class VelocityUtils {
    private static volatile VelocityEngine velocityEngine;

    public static String getRenderedTemplate(String templateName, Map<String, Object> context) {
        Template template = getVelocityEngine().getTemplate(templateName, "UTF-8");
        StringWriter writer = new StringWriter();
        template.merge(new VelocityContext(context), writer);
        return writer.toString();
    }

    public static void setVelocityEngine(VelocityEngine engine) {
        velocityEngine = engine;
    }

    private static VelocityEngine getVelocityEngine() {
        VelocityEngine engine = velocityEngine;
        if (engine == null) {
            synchronized (VelocityUtils.class) {
                if (velocityEngine == null) {
                    VelocityEngine created = new VelocityEngine();
                    created.setProperty(RuntimeConstants.RESOURCE_LOADER, "class");
                    created.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
                    created.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
                    created.setProperty(RuntimeConstants.OUTPUT_ENCODING, "UTF-8");
                    created.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName());
                    created.init();
                    velocityEngine = created;
                }
                engine = velocityEngine;
            }
        }
        return engine;
    }
}

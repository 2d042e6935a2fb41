// Stand-in for Confluence (the host): a plugin's texts, from its <resource type="i18n"> properties.
package confluencehost;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

import org.dom4j.Element;

/** English only: each resource's {@code <location>.properties} (UTF-8); a missing key gives the key. */
public final class HostI18nResolver implements I18nResolver {
    private final Properties texts = new Properties();

    HostI18nResolver(HostPlugin plugin, ClassLoader classLoader) {
        for (Element resource : plugin.getModules("resource")) {
            if (!"i18n".equals(resource.attributeValue("type"))) {
                continue;
            }
            String path = resource.attributeValue("location").replace('.', '/') + ".properties";
            try (InputStream in = classLoader.getResourceAsStream(path)) {
                if (in == null) {
                    throw new IllegalStateException("Plugin " + plugin.getKey() + " has no i18n resource " + path);
                }
                texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** The text of the key, or null when the plugin has none. */
    public String getRawText(String key) {
        return texts.getProperty(key);
    }

    @Override
    public String getText(String key) {
        return texts.getProperty(key, key);
    }

    @Override
    public String getText(String key, Serializable... arguments) {
        return MessageFormat.format(getText(key), (Object[]) arguments);
    }

    @Override
    public String getText(Locale locale, String key) {
        return getText(key);
    }
}

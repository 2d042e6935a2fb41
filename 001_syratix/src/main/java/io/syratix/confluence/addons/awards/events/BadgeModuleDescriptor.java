/*
 * Reads a badge module from plugin XML and turns it into a BadgeDescription. init must run first:
 * it stores the type attribute and collects each parameter child whose key and value are both
 * non-blank. getModule then has the module factory create a BadgeDescription and copies the
 * descriptor key, type, plugin key and parameters into it.
 */
package io.syratix.confluence.addons.awards.events;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

@Deprecated
public class BadgeModuleDescriptor extends AbstractModuleDescriptor<BadgeDescription> {

    private String badgeType;
    /**
     * Filled once in init and handed to every module getModule creates, so those modules all share
     * this one map.
     */
    private final Map<String, String> parameters;

    public BadgeModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);

        this.parameters = new HashMap<>();
    }

    @Override
    public void init(Plugin plugin, Element element)
            throws PluginParseException {
        super.init(plugin, element);

        this.badgeType = element.attributeValue("type");

        //Parse Parameters
        for (Object parameterElementObject : element.elements("parameter")) {
            Element parameterElement = (Element) parameterElementObject;
            String parameterKey = parameterElement.attributeValue("key");
            String parameterValue = parameterElement.attributeValue("value");
            // A parameter with a missing or blank key or value is skipped; if a key repeats, the
            // last value read wins.
            if(!StringUtils.isBlank(parameterKey) && !StringUtils.isBlank(parameterValue)) {
                this.parameters.put(parameterKey, parameterValue);
            }
        }
    }

    @Override
    public BadgeDescription getModule() {
        BadgeDescription module = this.moduleFactory.createModule(BadgeDescription.class.getName(), this);
        module.setKey(getKey());
        // A missing type attribute reaches setType as null, which makes Type.valueOf throw.
        module.setType(this.badgeType);
        module.setPluginKey(getPluginKey());
        module.setParameters(this.parameters);
        return module;
    }
    
}

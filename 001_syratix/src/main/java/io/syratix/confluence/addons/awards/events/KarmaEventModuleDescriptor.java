/*
 * Parses a karma event module from plugin XML. init keeps its karma and permission-type
 * attributes. getModule then asks the module factory for a KarmaEventDescription and fills it with
 * those values plus the descriptor and plugin keys, so init has to run first.
 */
package io.syratix.confluence.addons.awards.events;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;

import org.dom4j.Element;

@Deprecated
public class KarmaEventModuleDescriptor extends AbstractModuleDescriptor<KarmaEventDescription> {

    private int karma;
    private String permissionType;

    public KarmaEventModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    @Override
    public void init(Plugin plugin, Element element)
            throws PluginParseException {
        super.init(plugin, element);
        String karmaString = element.attributeValue("karma");
        // Integer.parseInt throws NumberFormatException when the attribute is missing or not a
        // whole number; "5" parses, but "5.0" fails.
        karma = Integer.parseInt(karmaString);
        
        this.permissionType = element.attributeValue("permission-type");
    }

    @Override
    public KarmaEventDescription getModule() {
        KarmaEventDescription module = moduleFactory.createModule(KarmaEventDescription.class.getName(), this);
        module.setKarma(karma);
        module.setKey(getKey());
        module.setPluginKey(getPluginKey());
        module.setPermissionType(this.permissionType);
        return module;
    }
}

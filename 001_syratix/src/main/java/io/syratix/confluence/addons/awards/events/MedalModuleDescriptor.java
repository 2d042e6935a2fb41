/*
 * Turns a plugin module declaration into a MedalDescription that the plugin system can hand out.
 */
package io.syratix.confluence.addons.awards.events;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;

@Deprecated
public class MedalModuleDescriptor extends AbstractModuleDescriptor<MedalDescription> {

    public MedalModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    /**
     * Each call builds a new MedalDescription through the module factory and then copies this
     * descriptor's key and plugin key onto it.
     */
    @Override
    public MedalDescription getModule() {
        MedalDescription module = this.moduleFactory.createModule(MedalDescription.class.getName(), this);
        module.setKey(getKey());
        module.setPluginKey(getPluginKey());
        return module;
    }
}

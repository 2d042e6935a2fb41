// Stand-in for Confluence (the host): the web resource assembler (there is no JavaScript app here, so requests for resources are dropped).
package confluencehost.services;

import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;

import javax.inject.Named;

@Named("pageBuilderService")
public class HostPageBuilderService implements PageBuilderService {
    private final RequiredResources resources = new RequiredResources() {
        @Override
        public RequiredResources requireWebResource(String moduleCompleteKey) {
            return this;
        }

        @Override
        public RequiredResources requireContext(String context) {
            return this;
        }
    };

    @Override
    public WebResourceAssembler assembler() {
        return () -> resources;
    }
}

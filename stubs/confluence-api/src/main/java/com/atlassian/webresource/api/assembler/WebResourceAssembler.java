// Stand-in for Confluence's API: collects the web resources of the page being built.
package com.atlassian.webresource.api.assembler;

public interface WebResourceAssembler {

    RequiredResources resources();
}

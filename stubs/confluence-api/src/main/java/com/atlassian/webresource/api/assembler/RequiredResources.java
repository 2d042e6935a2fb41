// Stand-in for Confluence's API: the web resources a page asks for.
package com.atlassian.webresource.api.assembler;

public interface RequiredResources {

    RequiredResources requireWebResource(String moduleCompleteKey);

    RequiredResources requireContext(String context);
}

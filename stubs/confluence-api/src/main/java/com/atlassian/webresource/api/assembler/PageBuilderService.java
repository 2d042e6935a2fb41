// Stand-in for Confluence's API: the web resource assembler of the current request.
package com.atlassian.webresource.api.assembler;

public interface PageBuilderService {

    WebResourceAssembler assembler();
}

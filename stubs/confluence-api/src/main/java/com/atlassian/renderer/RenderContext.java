// Stand-in for Confluence's API: the context a macro renders in.
package com.atlassian.renderer;

public class RenderContext {
}

// Stand-in for Confluence's API: base of wiki macros.
package com.atlassian.renderer.v2.macro;

public abstract class BaseMacro implements Macro {
}

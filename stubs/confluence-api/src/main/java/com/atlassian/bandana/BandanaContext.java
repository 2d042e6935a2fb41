// Stand-in for Confluence's API: the scope a Bandana value is stored under.
package com.atlassian.bandana;

public interface BandanaContext {
}

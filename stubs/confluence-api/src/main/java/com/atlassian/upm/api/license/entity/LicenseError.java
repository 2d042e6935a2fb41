// Stand-in for Confluence's API: why a plugin licence is not valid.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED,
    TYPE_MISMATCH,
    USER_MISMATCH,
    EDITION_MISMATCH,
    VERSION_MISMATCH
}

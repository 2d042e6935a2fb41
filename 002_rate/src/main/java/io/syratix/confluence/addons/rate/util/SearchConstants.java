/*
 * Holds one shared string constant that names a user-count key.
 */
package io.syratix.confluence.addons.rate.util;

public final class SearchConstants {

    public static final String USER_COUNT_KEY = "rating.usercount";
}

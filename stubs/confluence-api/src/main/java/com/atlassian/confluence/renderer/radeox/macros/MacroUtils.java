// Stand-in for Confluence's API: the default Velocity context for macros and servlets.
package com.atlassian.confluence.renderer.radeox.macros;

import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.HtmlUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Holds "generalUtil" and "htmlUtil", plus the entries of the host's supplier, set with
 * {@link #setContextSupplier(Supplier)} (e.g. "req", "baseUrl", "remoteUser", "i18n").
 */
public class MacroUtils {
    private static volatile Supplier<Map<String, Object>> contextSupplier;

    public static Map<String, Object> defaultVelocityContext() {
        Map<String, Object> context = new HashMap<>();
        context.put("generalUtil", new GeneralUtil());
        context.put("htmlUtil", new HtmlUtil());
        Supplier<Map<String, Object>> supplier = contextSupplier;
        if (supplier != null) {
            context.putAll(supplier.get());
        }
        return context;
    }

    public static void setContextSupplier(Supplier<Map<String, Object>> supplier) {
        contextSupplier = supplier;
    }
}

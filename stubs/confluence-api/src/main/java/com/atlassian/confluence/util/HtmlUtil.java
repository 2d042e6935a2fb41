// Stand-in for Confluence's API: HTML and URL encoding.
package com.atlassian.confluence.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HtmlUtil {
    /** Escapes &, <, >, " and ' for HTML text and attributes; null gives "". */
    public static String htmlEncode(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&':
                    result.append("&amp;");
                    break;
                case '<':
                    result.append("&lt;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
                case '"':
                    result.append("&quot;");
                    break;
                case '\'':
                    result.append("&#39;");
                    break;
                default:
                    result.append(c);
            }
        }
        return result.toString();
    }

    /** URL-encodes as UTF-8 form data; null gives "". */
    public static String urlEncode(String text) {
        return text == null ? "" : URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}

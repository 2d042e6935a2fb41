/*
 * Converts one old-style icon class name, such as fa-star-o, into a prefixed class string, such as
 * far fa-star. The static initializer builds a fixed table of explicit renames once, and migrate
 * consults it first. An unlisted name that starts with fa- only gains the fa style prefix, and
 * anything else is returned untouched. The table is private and is written only during class
 * initialization, so migrate is the only way in and every call reads the same entries.
 */
package io.syratix.confluence.addons.rate.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no per-instance state. Every lookup goes through the static table and the static migrate
 * method, so callers use the class by name rather than through an object.
 */
public class FontAwesome4to5Helper {
    /**
     * Keys are bare old class names that start with fa- and have no style prefix, for example
     * fa-trash-o. Each value is a complete replacement string: a style prefix (fa, far or fab),
     * one space, then the new class, for example far fa-trash-alt. Lookups match the whole string
     * exactly and are case-sensitive, so fa-Trash-o, or a name with surrounding spaces, is not
     * found. Many keys share one value because several old aliases collapse onto the same new
     * icon.
     */
    private static final Map<String, String> iconMappings;

    static {
        // A plain HashMap is enough here. The map is written only inside this static block, which
        // the JVM runs once before any call to migrate can go ahead. After that the table is only
        // read, so concurrent callers all see the complete set of entries. Insertion order is not
        // kept and does not matter, because callers only look entries up by key.
        iconMappings = new HashMap<>();

        // Each put registers one rename. If the same key were put twice, the later value would
        // silently replace the earlier one, so search for a key before adding an entry for it.
        iconMappings.put("fa-glass", "fa fa-glass-martini");
        iconMappings.put("fa-meetup", "fab fa-meetup");
        // Keys ending in -o get the far prefix and drop the -o, so fa-star-o becomes far fa-star.
        // The fallback in migrate would instead produce fa fa-star-o, so each such name needs its
        // own entry here.
        iconMappings.put("fa-star-o", "far fa-star");
        iconMappings.put("fa-remove", "fa fa-times");
        // fa-remove and fa-close are two old names that both resolve to fa fa-times. A value may
        // be shared by any number of keys, and removing one of them affects only that name.
        iconMappings.put("fa-close", "fa fa-times");
        iconMappings.put("fa-gear", "fa fa-cog");
        iconMappings.put("fa-trash-o", "far fa-trash-alt");
        iconMappings.put("fa-file-o", "far fa-file");
        iconMappings.put("fa-clock-o", "far fa-clock");
        iconMappings.put("fa-arrow-circle-o-down", "far fa-arrow-alt-circle-down");
        iconMappings.put("fa-arrow-circle-o-up", "far fa-arrow-alt-circle-up");
        iconMappings.put("fa-play-circle-o", "far fa-play-circle");
        // fa-repeat and fa-rotate-right share the target fa fa-redo, while fa-refresh on the next
        // line lands on a different target, fa fa-sync. Names that look alike are not
        // interchangeable in this table.
        iconMappings.put("fa-repeat", "fa fa-redo");
        iconMappings.put("fa-rotate-right", "fa fa-redo");
        iconMappings.put("fa-refresh", "fa fa-sync");
        iconMappings.put("fa-list-alt", "far fa-list-alt");
        iconMappings.put("fa-dedent", "fa fa-outdent");
        iconMappings.put("fa-video-camera", "fa fa-video");
        iconMappings.put("fa-picture-o", "far fa-image");
        iconMappings.put("fa-photo", "far fa-image");
        // fa-image maps to far fa-image even though the icon name itself does not change. Without
        // this entry the fallback would return fa fa-image, with fa instead of far. The only
        // effect of entries like this is to change the style prefix.
        iconMappings.put("fa-image", "far fa-image");
        iconMappings.put("fa-pencil", "fa fa-pencil-alt");
        iconMappings.put("fa-map-marker", "fa fa-map-marker-alt");
        iconMappings.put("fa-pencil-square-o", "far fa-edit");
        iconMappings.put("fa-share-square-o", "far fa-share-square");
        iconMappings.put("fa-check-square-o", "far fa-check-square");
        // fa-arrows maps to fa fa-arrows-alt. The key fa-arrows-alt, further down, maps to
        // something else, so the new names in values must not be read back as old keys.
        iconMappings.put("fa-arrows", "fa fa-arrows-alt");
        iconMappings.put("fa-times-circle-o", "far fa-times-circle");
        iconMappings.put("fa-check-circle-o", "far fa-check-circle");
        iconMappings.put("fa-mail-forward", "fa fa-share");
        // fa-eye-slash is another name that keeps its spelling but moves to the far prefix. The
        // fallback alone would give fa fa-eye-slash.
        iconMappings.put("fa-eye-slash", "far fa-eye-slash");
        iconMappings.put("fa-warning", "fa fa-exclamation-triangle");
        iconMappings.put("fa-calendar", "fa fa-calendar-alt");
        iconMappings.put("fa-arrows-v", "fa fa-arrows-alt-v");
        iconMappings.put("fa-arrows-h", "fa fa-arrows-alt-h");
        iconMappings.put("fa-bar-chart", "far fa-chart-bar");
        iconMappings.put("fa-bar-chart-o", "far fa-chart-bar");
        // Many entries with the fab prefix keep the icon name and only swap the style prefix, as
        // fa-twitter-square does. They depend on being listed, because the fallback in migrate
        // only ever adds fa, never fab.
        iconMappings.put("fa-twitter-square", "fab fa-twitter-square");
        iconMappings.put("fa-facebook-square", "fab fa-facebook-square");
        iconMappings.put("fa-gears", "fa fa-cogs");
        iconMappings.put("fa-thumbs-o-up", "far fa-thumbs-up");
        iconMappings.put("fa-thumbs-o-down", "far fa-thumbs-down");
        iconMappings.put("fa-heart-o", "far fa-heart");
        iconMappings.put("fa-sign-out", "fa fa-sign-out-alt");
        iconMappings.put("fa-linkedin-square", "fab fa-linkedin");
        iconMappings.put("fa-thumb-tack", "fa fa-thumbtack");
        iconMappings.put("fa-external-link", "fa fa-external-link-alt");
        iconMappings.put("fa-sign-in", "fa fa-sign-in-alt");
        iconMappings.put("fa-github-square", "fab fa-github-square");
        iconMappings.put("fa-lemon-o", "far fa-lemon");
        iconMappings.put("fa-square-o", "far fa-square");
        iconMappings.put("fa-bookmark-o", "far fa-bookmark");
        iconMappings.put("fa-twitter", "fab fa-twitter");
        iconMappings.put("fa-facebook", "fab fa-facebook-f");
        iconMappings.put("fa-facebook-f", "fab fa-facebook-f");
        iconMappings.put("fa-github", "fab fa-github");
        iconMappings.put("fa-credit-card", "far fa-credit-card");
        iconMappings.put("fa-feed", "fa fa-rss");
        iconMappings.put("fa-hdd-o", "far fa-hdd");
        iconMappings.put("fa-hand-o-right", "far fa-hand-point-right");
        iconMappings.put("fa-hand-o-left", "far fa-hand-point-left");
        iconMappings.put("fa-hand-o-up", "far fa-hand-point-up");
        iconMappings.put("fa-hand-o-down", "far fa-hand-point-down");
        // Values are not fed back into the table. fa-arrows maps to fa fa-arrows-alt, while the
        // key fa-arrows-alt maps to fa fa-expand-arrows-alt. migrate does a single lookup, so an
        // input of fa-arrows stops at fa fa-arrows-alt and is not translated a second time.
        iconMappings.put("fa-arrows-alt", "fa fa-expand-arrows-alt");
        iconMappings.put("fa-group", "fa fa-users");
        iconMappings.put("fa-chain", "fa fa-link");
        iconMappings.put("fa-scissors", "fa fa-cut");
        iconMappings.put("fa-files-o", "far fa-copy");
        iconMappings.put("fa-floppy-o", "far fa-save");
        iconMappings.put("fa-navicon", "fa fa-bars");
        iconMappings.put("fa-reorder", "fa fa-bars");
        iconMappings.put("fa-pinterest", "fab fa-pinterest");
        iconMappings.put("fa-pinterest-square", "fab fa-pinterest-square");
        iconMappings.put("fa-google-plus-square", "fab fa-google-plus-square");
        iconMappings.put("fa-google-plus", "fab fa-google-plus-g");
        // A rename can change both parts at once, as fa-money becoming far fa-money-bill-alt, with
        // a new prefix and a longer icon name.
        iconMappings.put("fa-money", "far fa-money-bill-alt");
        iconMappings.put("fa-unsorted", "fa fa-sort");
        // asc and desc suffixes are mapped one by one to down and up. There is no general suffix
        // rule, so an unlisted -asc or -desc name falls back to fa plus its old, unchanged name.
        iconMappings.put("fa-sort-desc", "fa fa-sort-down");
        iconMappings.put("fa-sort-asc", "fa fa-sort-up");
        iconMappings.put("fa-linkedin", "fab fa-linkedin-in");
        iconMappings.put("fa-rotate-left", "fa fa-undo");
        iconMappings.put("fa-legal", "fa fa-gavel");
        iconMappings.put("fa-tachometer", "fa fa-tachometer-alt");
        iconMappings.put("fa-dashboard", "fa fa-tachometer-alt");
        iconMappings.put("fa-comment-o", "far fa-comment");
        iconMappings.put("fa-comments-o", "far fa-comments");
        iconMappings.put("fa-flash", "fa fa-bolt");
        iconMappings.put("fa-clipboard", "far fa-clipboard");
        iconMappings.put("fa-paste", "far fa-clipboard");
        iconMappings.put("fa-lightbulb-o", "far fa-lightbulb");
        iconMappings.put("fa-exchange", "fa fa-exchange-alt");
        iconMappings.put("fa-cloud-download", "fa fa-cloud-download-alt");
        iconMappings.put("fa-cloud-upload", "fa fa-cloud-upload-alt");
        iconMappings.put("fa-bell-o", "far fa-bell");
        iconMappings.put("fa-cutlery", "fa fa-utensils");
        iconMappings.put("fa-file-text-o", "far fa-file-alt");
        iconMappings.put("fa-building-o", "far fa-building");
        iconMappings.put("fa-hospital-o", "far fa-hospital");
        iconMappings.put("fa-tablet", "fa fa-tablet-alt");
        iconMappings.put("fa-mobile", "fa fa-mobile-alt");
        iconMappings.put("fa-mobile-phone", "fa fa-mobile-alt");
        // fa-circle-o takes far fa-circle. Further down, fa-circle-thin maps to the same value, so
        // two distinct old names give an identical result.
        iconMappings.put("fa-circle-o", "far fa-circle");
        iconMappings.put("fa-mail-reply", "fa fa-reply");
        iconMappings.put("fa-github-alt", "fab fa-github-alt");
        iconMappings.put("fa-folder-o", "far fa-folder");
        iconMappings.put("fa-folder-open-o", "far fa-folder-open");
        iconMappings.put("fa-smile-o", "far fa-smile");
        iconMappings.put("fa-frown-o", "far fa-frown");
        iconMappings.put("fa-meh-o", "far fa-meh");
        iconMappings.put("fa-keyboard-o", "far fa-keyboard");
        iconMappings.put("fa-flag-o", "far fa-flag");
        iconMappings.put("fa-mail-reply-all", "fa fa-reply-all");
        iconMappings.put("fa-star-half-o", "far fa-star-half");
        iconMappings.put("fa-star-half-empty", "far fa-star-half");
        iconMappings.put("fa-star-half-full", "far fa-star-half");
        iconMappings.put("fa-code-fork", "fa fa-code-branch");
        iconMappings.put("fa-chain-broken", "fa fa-unlink");
        iconMappings.put("fa-shield", "fa fa-shield-alt");
        iconMappings.put("fa-calendar-o", "far fa-calendar");
        iconMappings.put("fa-maxcdn", "fab fa-maxcdn");
        iconMappings.put("fa-html5", "fab fa-html5");
        iconMappings.put("fa-css3", "fab fa-css3");
        iconMappings.put("fa-ticket", "fa fa-ticket-alt");
        iconMappings.put("fa-minus-square-o", "far fa-minus-square");
        iconMappings.put("fa-level-up", "fa fa-level-up-alt");
        iconMappings.put("fa-level-down", "fa fa-level-down-alt");
        iconMappings.put("fa-pencil-square", "fa fa-pen-square");
        iconMappings.put("fa-external-link-square", "fa fa-external-link-square-alt");
        iconMappings.put("fa-compass", "far fa-compass");
        iconMappings.put("fa-caret-square-o-down", "far fa-caret-square-down");
        iconMappings.put("fa-toggle-down", "far fa-caret-square-down");
        iconMappings.put("fa-caret-square-o-up", "far fa-caret-square-up");
        iconMappings.put("fa-toggle-up", "far fa-caret-square-up");
        iconMappings.put("fa-caret-square-o-right", "far fa-caret-square-right");
        iconMappings.put("fa-toggle-right", "far fa-caret-square-right");
        // Currency names come in alias groups. fa-eur and fa-euro both give fa fa-euro-sign, and
        // the jpy, cny, rmb and yen keys below all share fa fa-yen-sign.
        iconMappings.put("fa-eur", "fa fa-euro-sign");
        iconMappings.put("fa-euro", "fa fa-euro-sign");
        iconMappings.put("fa-gbp", "fa fa-pound-sign");
        iconMappings.put("fa-usd", "fa fa-dollar-sign");
        iconMappings.put("fa-dollar", "fa fa-dollar-sign");
        iconMappings.put("fa-inr", "fa fa-rupee-sign");
        iconMappings.put("fa-rupee", "fa fa-rupee-sign");
        iconMappings.put("fa-jpy", "fa fa-yen-sign");
        iconMappings.put("fa-cny", "fa fa-yen-sign");
        iconMappings.put("fa-rmb", "fa fa-yen-sign");
        iconMappings.put("fa-yen", "fa fa-yen-sign");
        iconMappings.put("fa-rub", "fa fa-ruble-sign");
        iconMappings.put("fa-ruble", "fa fa-ruble-sign");
        iconMappings.put("fa-rouble", "fa fa-ruble-sign");
        iconMappings.put("fa-krw", "fa fa-won-sign");
        iconMappings.put("fa-won", "fa fa-won-sign");
        iconMappings.put("fa-btc", "fab fa-btc");
        iconMappings.put("fa-bitcoin", "fab fa-btc");
        iconMappings.put("fa-file-text", "fa fa-file-alt");
        iconMappings.put("fa-sort-alpha-asc", "fa fa-sort-alpha-down");
        iconMappings.put("fa-sort-alpha-desc", "fa fa-sort-alpha-up");
        iconMappings.put("fa-sort-amount-asc", "fa fa-sort-amount-down");
        iconMappings.put("fa-sort-amount-desc", "fa fa-sort-amount-up");
        iconMappings.put("fa-sort-numeric-asc", "fa fa-sort-numeric-down");
        iconMappings.put("fa-sort-numeric-desc", "fa fa-sort-numeric-up");
        iconMappings.put("fa-youtube-square", "fab fa-youtube");
        iconMappings.put("fa-youtube", "fab fa-youtube");
        iconMappings.put("fa-xing", "fab fa-xing");
        iconMappings.put("fa-xing-square", "fab fa-xing-square");
        iconMappings.put("fa-youtube-play", "fab fa-youtube");
        iconMappings.put("fa-dropbox", "fab fa-dropbox");
        iconMappings.put("fa-stack-overflow", "fab fa-stack-overflow");
        iconMappings.put("fa-instagram", "fab fa-instagram");
        iconMappings.put("fa-flickr", "fab fa-flickr");
        iconMappings.put("fa-adn", "fab fa-adn");
        iconMappings.put("fa-bitbucket", "fab fa-bitbucket");
        iconMappings.put("fa-bitbucket-square", "fab fa-bitbucket");
        iconMappings.put("fa-tumblr", "fab fa-tumblr");
        iconMappings.put("fa-tumblr-square", "fab fa-tumblr-square");
        iconMappings.put("fa-long-arrow-down", "fa fa-long-arrow-alt-down");
        iconMappings.put("fa-long-arrow-up", "fa fa-long-arrow-alt-up");
        iconMappings.put("fa-long-arrow-left", "fa fa-long-arrow-alt-left");
        iconMappings.put("fa-long-arrow-right", "fa fa-long-arrow-alt-right");
        iconMappings.put("fa-apple", "fab fa-apple");
        iconMappings.put("fa-windows", "fab fa-windows");
        iconMappings.put("fa-android", "fab fa-android");
        iconMappings.put("fa-linux", "fab fa-linux");
        iconMappings.put("fa-dribbble", "fab fa-dribbble");
        iconMappings.put("fa-skype", "fab fa-skype");
        iconMappings.put("fa-foursquare", "fab fa-foursquare");
        iconMappings.put("fa-trello", "fab fa-trello");
        iconMappings.put("fa-gratipay", "fab fa-gratipay");
        iconMappings.put("fa-gittip", "fab fa-gratipay");
        iconMappings.put("fa-sun-o", "far fa-sun");
        iconMappings.put("fa-moon-o", "far fa-moon");
        iconMappings.put("fa-vk", "fab fa-vk");
        iconMappings.put("fa-weibo", "fab fa-weibo");
        iconMappings.put("fa-renren", "fab fa-renren");
        iconMappings.put("fa-pagelines", "fab fa-pagelines");
        iconMappings.put("fa-stack-exchange", "fab fa-stack-exchange");
        iconMappings.put("fa-arrow-circle-o-right", "far fa-arrow-alt-circle-right");
        iconMappings.put("fa-arrow-circle-o-left", "far fa-arrow-alt-circle-left");
        iconMappings.put("fa-caret-square-o-left", "far fa-caret-square-left");
        iconMappings.put("fa-toggle-left", "far fa-caret-square-left");
        iconMappings.put("fa-dot-circle-o", "far fa-dot-circle");
        iconMappings.put("fa-vimeo-square", "fab fa-vimeo-square");
        iconMappings.put("fa-try", "fa fa-lira-sign");
        iconMappings.put("fa-turkish-lira", "fa fa-lira-sign");
        iconMappings.put("fa-plus-square-o", "far fa-plus-square");
        iconMappings.put("fa-slack", "fab fa-slack");
        iconMappings.put("fa-wordpress", "fab fa-wordpress");
        iconMappings.put("fa-openid", "fab fa-openid");
        iconMappings.put("fa-institution", "fa fa-university");
        iconMappings.put("fa-bank", "fa fa-university");
        iconMappings.put("fa-mortar-board", "fa fa-graduation-cap");
        iconMappings.put("fa-yahoo", "fab fa-yahoo");
        iconMappings.put("fa-google", "fab fa-google");
        iconMappings.put("fa-reddit", "fab fa-reddit");
        iconMappings.put("fa-reddit-square", "fab fa-reddit-square");
        iconMappings.put("fa-stumbleupon-circle", "fab fa-stumbleupon-circle");
        iconMappings.put("fa-stumbleupon", "fab fa-stumbleupon");
        iconMappings.put("fa-delicious", "fab fa-delicious");
        iconMappings.put("fa-digg", "fab fa-digg");
        iconMappings.put("fa-pied-piper-pp", "fab fa-pied-piper-pp");
        iconMappings.put("fa-pied-piper-alt", "fab fa-pied-piper-alt");
        iconMappings.put("fa-drupal", "fab fa-drupal");
        iconMappings.put("fa-joomla", "fab fa-joomla");
        iconMappings.put("fa-spoon", "fa fa-utensil-spoon");
        iconMappings.put("fa-behance", "fab fa-behance");
        iconMappings.put("fa-behance-square", "fab fa-behance-square");
        iconMappings.put("fa-steam", "fab fa-steam");
        iconMappings.put("fa-steam-square", "fab fa-steam-square");
        iconMappings.put("fa-automobile", "fa fa-car");
        iconMappings.put("fa-cab", "fa fa-taxi");
        iconMappings.put("fa-spotify", "fab fa-spotify");
        iconMappings.put("fa-envelope-o", "far fa-envelope");
        iconMappings.put("fa-soundcloud", "fab fa-soundcloud");
        iconMappings.put("fa-file-pdf-o", "far fa-file-pdf");
        iconMappings.put("fa-file-word-o", "far fa-file-word");
        iconMappings.put("fa-file-excel-o", "far fa-file-excel");
        iconMappings.put("fa-file-powerpoint-o", "far fa-file-powerpoint");
        iconMappings.put("fa-file-image-o", "far fa-file-image");
        iconMappings.put("fa-file-photo-o", "far fa-file-image");
        iconMappings.put("fa-file-picture-o", "far fa-file-image");
        iconMappings.put("fa-file-archive-o", "far fa-file-archive");
        iconMappings.put("fa-file-zip-o", "far fa-file-archive");
        iconMappings.put("fa-file-audio-o", "far fa-file-audio");
        iconMappings.put("fa-file-sound-o", "far fa-file-audio");
        iconMappings.put("fa-file-video-o", "far fa-file-video");
        iconMappings.put("fa-file-movie-o", "far fa-file-video");
        iconMappings.put("fa-file-code-o", "far fa-file-code");
        iconMappings.put("fa-vine", "fab fa-vine");
        iconMappings.put("fa-codepen", "fab fa-codepen");
        iconMappings.put("fa-jsfiddle", "fab fa-jsfiddle");
        // Five keys, from fa-life-ring through fa-support, all map to far fa-life-ring. Lookups
        // are literal, so every spelling that should be recognised has to appear as its own key.
        iconMappings.put("fa-life-ring", "far fa-life-ring");
        iconMappings.put("fa-life-bouy", "far fa-life-ring");
        iconMappings.put("fa-life-buoy", "far fa-life-ring");
        iconMappings.put("fa-life-saver", "far fa-life-ring");
        iconMappings.put("fa-support", "far fa-life-ring");
        iconMappings.put("fa-circle-o-notch", "fa fa-circle-notch");
        iconMappings.put("fa-rebel", "fab fa-rebel");
        iconMappings.put("fa-ra", "fab fa-rebel");
        iconMappings.put("fa-resistance", "fab fa-rebel");
        iconMappings.put("fa-empire", "fab fa-empire");
        iconMappings.put("fa-ge", "fab fa-empire");
        iconMappings.put("fa-git-square", "fab fa-git-square");
        iconMappings.put("fa-git", "fab fa-git");
        iconMappings.put("fa-hacker-news", "fab fa-hacker-news");
        iconMappings.put("fa-y-combinator-square", "fab fa-hacker-news");
        iconMappings.put("fa-yc-square", "fab fa-hacker-news");
        iconMappings.put("fa-tencent-weibo", "fab fa-tencent-weibo");
        iconMappings.put("fa-qq", "fab fa-qq");
        iconMappings.put("fa-weixin", "fab fa-weixin");
        iconMappings.put("fa-wechat", "fab fa-weixin");
        iconMappings.put("fa-send", "fa fa-paper-plane");
        iconMappings.put("fa-paper-plane-o", "far fa-paper-plane");
        iconMappings.put("fa-send-o", "far fa-paper-plane");
        iconMappings.put("fa-circle-thin", "far fa-circle");
        iconMappings.put("fa-header", "fa fa-heading");
        iconMappings.put("fa-sliders", "fa fa-sliders-h");
        iconMappings.put("fa-futbol-o", "far fa-futbol");
        iconMappings.put("fa-soccer-ball-o", "far fa-futbol");
        iconMappings.put("fa-slideshare", "fab fa-slideshare");
        iconMappings.put("fa-twitch", "fab fa-twitch");
        iconMappings.put("fa-yelp", "fab fa-yelp");
        iconMappings.put("fa-newspaper-o", "far fa-newspaper");
        iconMappings.put("fa-paypal", "fab fa-paypal");
        iconMappings.put("fa-google-wallet", "fab fa-google-wallet");
        iconMappings.put("fa-cc-visa", "fab fa-cc-visa");
        iconMappings.put("fa-cc-mastercard", "fab fa-cc-mastercard");
        iconMappings.put("fa-cc-discover", "fab fa-cc-discover");
        iconMappings.put("fa-cc-amex", "fab fa-cc-amex");
        iconMappings.put("fa-cc-paypal", "fab fa-cc-paypal");
        iconMappings.put("fa-cc-stripe", "fab fa-cc-stripe");
        iconMappings.put("fa-bell-slash-o", "far fa-bell-slash");
        // fa-trash gives fa fa-trash-alt, and its -o sibling fa-trash-o, listed near the top,
        // gives far fa-trash-alt. This is the usual pairing: the plain name gets fa, the -o name
        // gets far, and both share the new icon name.
        iconMappings.put("fa-trash", "fa fa-trash-alt");
        iconMappings.put("fa-copyright", "far fa-copyright");
        iconMappings.put("fa-eyedropper", "fa fa-eye-dropper");
        iconMappings.put("fa-area-chart", "fa fa-chart-area");
        iconMappings.put("fa-pie-chart", "fa fa-chart-pie");
        iconMappings.put("fa-line-chart", "fa fa-chart-line");
        iconMappings.put("fa-lastfm", "fab fa-lastfm");
        iconMappings.put("fa-lastfm-square", "fab fa-lastfm-square");
        iconMappings.put("fa-ioxhost", "fab fa-ioxhost");
        iconMappings.put("fa-angellist", "fab fa-angellist");
        // fa-cc is a short key mapping to far fa-closed-captioning. Because lookup is exact, it
        // does not affect the longer keys that start with fa-cc-, which have their own entries.
        iconMappings.put("fa-cc", "far fa-closed-captioning");
        iconMappings.put("fa-ils", "fa fa-shekel-sign");
        iconMappings.put("fa-shekel", "fa fa-shekel-sign");
        iconMappings.put("fa-sheqel", "fa fa-shekel-sign");
        iconMappings.put("fa-meanpath", "fab fa-font-awesome");
        iconMappings.put("fa-buysellads", "fab fa-buysellads");
        iconMappings.put("fa-connectdevelop", "fab fa-connectdevelop");
        iconMappings.put("fa-dashcube", "fab fa-dashcube");
        iconMappings.put("fa-forumbee", "fab fa-forumbee");
        iconMappings.put("fa-leanpub", "fab fa-leanpub");
        iconMappings.put("fa-sellsy", "fab fa-sellsy");
        iconMappings.put("fa-shirtsinbulk", "fab fa-shirtsinbulk");
        iconMappings.put("fa-simplybuilt", "fab fa-simplybuilt");
        iconMappings.put("fa-skyatlas", "fab fa-skyatlas");
        iconMappings.put("fa-diamond", "far fa-gem");
        iconMappings.put("fa-intersex", "fa fa-transgender");
        iconMappings.put("fa-facebook-official", "fab fa-facebook");
        iconMappings.put("fa-pinterest-p", "fab fa-pinterest-p");
        iconMappings.put("fa-whatsapp", "fab fa-whatsapp");
        iconMappings.put("fa-hotel", "fa fa-bed");
        iconMappings.put("fa-viacoin", "fab fa-viacoin");
        iconMappings.put("fa-medium", "fab fa-medium");
        iconMappings.put("fa-y-combinator", "fab fa-y-combinator");
        iconMappings.put("fa-yc", "fab fa-y-combinator");
        iconMappings.put("fa-optin-monster", "fab fa-optin-monster");
        iconMappings.put("fa-opencart", "fab fa-opencart");
        iconMappings.put("fa-expeditedssl", "fab fa-expeditedssl");
        // Numbered keys are separate strings with their own entries. fa-battery and fa-battery-4
        // both reach fa fa-battery-full, while fa-battery-0 through fa-battery-3 each get a
        // separate target.
        iconMappings.put("fa-battery-4", "fa fa-battery-full");
        iconMappings.put("fa-battery", "fa fa-battery-full");
        iconMappings.put("fa-battery-3", "fa fa-battery-three-quarters");
        iconMappings.put("fa-battery-2", "fa fa-battery-half");
        iconMappings.put("fa-battery-1", "fa fa-battery-quarter");
        iconMappings.put("fa-battery-0", "fa fa-battery-empty");
        iconMappings.put("fa-object-group", "far fa-object-group");
        iconMappings.put("fa-object-ungroup", "far fa-object-ungroup");
        iconMappings.put("fa-sticky-note-o", "far fa-sticky-note");
        iconMappings.put("fa-cc-jcb", "fab fa-cc-jcb");
        iconMappings.put("fa-cc-diners-club", "fab fa-cc-diners-club");
        iconMappings.put("fa-clone", "far fa-clone");
        iconMappings.put("fa-hourglass-o", "far fa-hourglass");
        // fa-hourglass-o takes the far prefix, while the numbered fa-hourglass-1 to fa-hourglass-3
        // keys take fa with different targets. The prefix is set per entry, not per base name.
        iconMappings.put("fa-hourglass-1", "fa fa-hourglass-start");
        iconMappings.put("fa-hourglass-2", "fa fa-hourglass-half");
        iconMappings.put("fa-hourglass-3", "fa fa-hourglass-end");
        iconMappings.put("fa-hand-rock-o", "far fa-hand-rock");
        iconMappings.put("fa-hand-grab-o", "far fa-hand-rock");
        iconMappings.put("fa-hand-paper-o", "far fa-hand-paper");
        iconMappings.put("fa-hand-stop-o", "far fa-hand-paper");
        iconMappings.put("fa-hand-scissors-o", "far fa-hand-scissors");
        iconMappings.put("fa-hand-lizard-o", "far fa-hand-lizard");
        iconMappings.put("fa-hand-spock-o", "far fa-hand-spock");
        iconMappings.put("fa-hand-pointer-o", "far fa-hand-pointer");
        iconMappings.put("fa-hand-peace-o", "far fa-hand-peace");
        iconMappings.put("fa-registered", "far fa-registered");
        iconMappings.put("fa-creative-commons", "fab fa-creative-commons");
        iconMappings.put("fa-gg", "fab fa-gg");
        iconMappings.put("fa-gg-circle", "fab fa-gg-circle");
        iconMappings.put("fa-tripadvisor", "fab fa-tripadvisor");
        iconMappings.put("fa-odnoklassniki", "fab fa-odnoklassniki");
        iconMappings.put("fa-odnoklassniki-square", "fab fa-odnoklassniki-square");
        iconMappings.put("fa-get-pocket", "fab fa-get-pocket");
        iconMappings.put("fa-wikipedia-w", "fab fa-wikipedia-w");
        iconMappings.put("fa-safari", "fab fa-safari");
        iconMappings.put("fa-chrome", "fab fa-chrome");
        iconMappings.put("fa-firefox", "fab fa-firefox");
        iconMappings.put("fa-opera", "fab fa-opera");
        iconMappings.put("fa-internet-explorer", "fab fa-internet-explorer");
        iconMappings.put("fa-television", "fa fa-tv");
        iconMappings.put("fa-contao", "fab fa-contao");
        iconMappings.put("fa-500px", "fab fa-500px");
        iconMappings.put("fa-amazon", "fab fa-amazon");
        iconMappings.put("fa-calendar-plus-o", "far fa-calendar-plus");
        iconMappings.put("fa-calendar-minus-o", "far fa-calendar-minus");
        iconMappings.put("fa-calendar-times-o", "far fa-calendar-times");
        iconMappings.put("fa-calendar-check-o", "far fa-calendar-check");
        iconMappings.put("fa-map-o", "far fa-map");
        // fa-commenting gets fa and fa-commenting-o gets far, with the same new icon name
        // fa-comment-alt for both.
        iconMappings.put("fa-commenting", "fa fa-comment-alt");
        iconMappings.put("fa-commenting-o", "far fa-comment-alt");
        iconMappings.put("fa-houzz", "fab fa-houzz");
        iconMappings.put("fa-vimeo", "fab fa-vimeo-v");
        iconMappings.put("fa-black-tie", "fab fa-black-tie");
        iconMappings.put("fa-fonticons", "fab fa-fonticons");
        iconMappings.put("fa-reddit-alien", "fab fa-reddit-alien");
        iconMappings.put("fa-edge", "fab fa-edge");
        // fa-credit-card-alt maps to fa fa-credit-card, while fa-credit-card itself maps to far
        // fa-credit-card. The two results differ only in the prefix, so swapping the entries would
        // change the style shown for each name.
        iconMappings.put("fa-credit-card-alt", "fa fa-credit-card");
        iconMappings.put("fa-codiepie", "fab fa-codiepie");
        iconMappings.put("fa-modx", "fab fa-modx");
        iconMappings.put("fa-fort-awesome", "fab fa-fort-awesome");
        iconMappings.put("fa-usb", "fab fa-usb");
        iconMappings.put("fa-product-hunt", "fab fa-product-hunt");
        iconMappings.put("fa-mixcloud", "fab fa-mixcloud");
        iconMappings.put("fa-scribd", "fab fa-scribd");
        iconMappings.put("fa-pause-circle-o", "far fa-pause-circle");
        iconMappings.put("fa-stop-circle-o", "far fa-stop-circle");
        iconMappings.put("fa-bluetooth", "fab fa-bluetooth");
        iconMappings.put("fa-bluetooth-b", "fab fa-bluetooth-b");
        iconMappings.put("fa-gitlab", "fab fa-gitlab");
        iconMappings.put("fa-wpbeginner", "fab fa-wpbeginner");
        iconMappings.put("fa-wpforms", "fab fa-wpforms");
        iconMappings.put("fa-envira", "fab fa-envira");
        // A key need not resemble its result. fa-wheelchair-alt goes to fab fa-accessible-icon, a
        // different name under the fab prefix.
        iconMappings.put("fa-wheelchair-alt", "fab fa-accessible-icon");
        iconMappings.put("fa-question-circle-o", "far fa-question-circle");
        iconMappings.put("fa-volume-control-phone", "fa fa-phone-volume");
        iconMappings.put("fa-asl-interpreting", "fa fa-american-sign-language-interpreting");
        iconMappings.put("fa-deafness", "fa fa-deaf");
        iconMappings.put("fa-hard-of-hearing", "fa fa-deaf");
        iconMappings.put("fa-glide", "fab fa-glide");
        iconMappings.put("fa-glide-g", "fab fa-glide-g");
        iconMappings.put("fa-signing", "fa fa-sign-language");
        iconMappings.put("fa-viadeo", "fab fa-viadeo");
        iconMappings.put("fa-viadeo-square", "fab fa-viadeo-square");
        iconMappings.put("fa-snapchat", "fab fa-snapchat");
        iconMappings.put("fa-snapchat-ghost", "fab fa-snapchat-ghost");
        iconMappings.put("fa-snapchat-square", "fab fa-snapchat-square");
        iconMappings.put("fa-pied-piper", "fab fa-pied-piper");
        iconMappings.put("fa-first-order", "fab fa-first-order");
        iconMappings.put("fa-yoast", "fab fa-yoast");
        iconMappings.put("fa-themeisle", "fab fa-themeisle");
        iconMappings.put("fa-google-plus-official", "fab fa-google-plus");
        iconMappings.put("fa-google-plus-circle", "fab fa-google-plus");
        iconMappings.put("fa-font-awesome", "fab fa-font-awesome");
        iconMappings.put("fa-fa", "fab fa-font-awesome");
        iconMappings.put("fa-handshake-o", "far fa-handshake");
        iconMappings.put("fa-envelope-open-o", "far fa-envelope-open");
        iconMappings.put("fa-linode", "fab fa-linode");
        iconMappings.put("fa-address-book-o", "far fa-address-book");
        iconMappings.put("fa-vcard", "fa fa-address-card");
        iconMappings.put("fa-address-card-o", "far fa-address-card");
        iconMappings.put("fa-vcard-o", "far fa-address-card");
        iconMappings.put("fa-user-circle-o", "far fa-user-circle");
        iconMappings.put("fa-user-o", "far fa-user");
        iconMappings.put("fa-id-badge", "far fa-id-badge");
        iconMappings.put("fa-drivers-license", "fa fa-id-card");
        iconMappings.put("fa-id-card-o", "far fa-id-card");
        iconMappings.put("fa-drivers-license-o", "far fa-id-card");
        iconMappings.put("fa-quora", "fab fa-quora");
        iconMappings.put("fa-free-code-camp", "fab fa-free-code-camp");
        iconMappings.put("fa-telegram", "fab fa-telegram");
        // Like the battery group, fa-thermometer and fa-thermometer-4 share one value, and
        // fa-thermometer-0 through fa-thermometer-3 each map to their own target.
        iconMappings.put("fa-thermometer-4", "fa fa-thermometer-full");
        iconMappings.put("fa-thermometer", "fa fa-thermometer-full");
        iconMappings.put("fa-thermometer-3", "fa fa-thermometer-three-quarters");
        iconMappings.put("fa-thermometer-2", "fa fa-thermometer-half");
        iconMappings.put("fa-thermometer-1", "fa fa-thermometer-quarter");
        iconMappings.put("fa-thermometer-0", "fa fa-thermometer-empty");
        iconMappings.put("fa-bathtub", "fa fa-bath");
        iconMappings.put("fa-s15", "fa fa-bath");
        iconMappings.put("fa-window-maximize", "far fa-window-maximize");
        iconMappings.put("fa-window-restore", "far fa-window-restore");
        // fa-times-rectangle gets fa, while its -o form and fa-window-close-o both get far. All
        // three end in the same icon name, fa-window-close.
        iconMappings.put("fa-times-rectangle", "fa fa-window-close");
        iconMappings.put("fa-window-close-o", "far fa-window-close");
        iconMappings.put("fa-times-rectangle-o", "far fa-window-close");
        iconMappings.put("fa-bandcamp", "fab fa-bandcamp");
        iconMappings.put("fa-grav", "fab fa-grav");
        iconMappings.put("fa-etsy", "fab fa-etsy");
        iconMappings.put("fa-imdb", "fab fa-imdb");
        iconMappings.put("fa-ravelry", "fab fa-ravelry");
        iconMappings.put("fa-eercast", "fab fa-sellcast");
        iconMappings.put("fa-snowflake-o", "far fa-snowflake");
        iconMappings.put("fa-superpowers", "fab fa-superpowers");
        iconMappings.put("fa-wpexplorer", "fab fa-wpexplorer");
        // New mappings belong inside this block. migrate reads no other source, and no method adds
        // entries after class initialization.
        iconMappings.put("fa-deviantart", "fab fa-deviantart");
    }

    /**
     * Private and empty, so no code outside this class can create an instance; all behaviour is
     * static.
     */
    private FontAwesome4to5Helper() {
    }

    /**
     * Translates one class name through three ordered cases. An exact table hit returns the stored
     * value. An unlisted name starting with fa- gets fa and a space prepended. Anything else,
     * including null, is returned as given. For example, fa-star-o gives far fa-star, fa-star
     * gives fa fa-star, and far fa-star comes back as is. Every stored value and every fallback
     * result begins with fa, far or fab and a space rather than with fa-, so calling migrate again
     * on its own output returns that output unchanged.
     */
    public static String migrate(String old) {
        // The table is checked before the prefix test so that listed names get their mapped value
        // rather than the generic fa prefix. No null key is ever stored, so a null argument is
        // reported absent and falls through. The null check in the next branch then comes before
        // startsWith, so null never reaches that call.
        if (iconMappings.containsKey(old)) {
            // get cannot return null here: every stored value is a non-null literal, and the map
            // is not changed after initialization.
            return iconMappings.get(old);
        } else if (old != null && old.startsWith("fa-")) {
            // Fallback for unlisted fa- names: only the style prefix is added and the name is
            // kept, so fa-gavel becomes fa fa-gavel. The whole input is kept as well, so a
            // multi-class string such as fa-star-o fa-lg, which is not a key, becomes fa fa-star-o
            // fa-lg without its -o part being translated.
            return "fa " + old;
        } else {
            // Inputs that are null, that do not start with the lowercase fa- prefix, or that
            // already carry a style prefix such as far fa-star come back unchanged. Callers can
            // therefore pass a mix of old and already-converted names.
            return old;
        }
    }
}

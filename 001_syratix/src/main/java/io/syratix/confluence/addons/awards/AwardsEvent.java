/*
 * Enumerates the events the awards code reacts to and tags each with the permission kind that
 * applies to it: space, page or none. It also builds i18n message keys from the constant names.
 * Constants declared without an argument keep the field default NONE. The two key methods join the
 * shared prefix, the constant name and a suffix.
 */
package io.syratix.confluence.addons.awards;

public enum AwardsEvent {
    ATTACHMENT_CREATED(PermissionType.PAGE),
    ATTACHMENT_REMOVED(PermissionType.PAGE),
    ATTACHMENT_RESTORED(PermissionType.PAGE),
    ATTACHMENT_TRASHED(PermissionType.PAGE),
    ATTACHMENT_UPDATED(PermissionType.PAGE),

    BLOG_CREATED(PermissionType.PAGE),
    BLOG_REMOVED(PermissionType.PAGE),
    BLOG_RESTORED(PermissionType.PAGE),
    BLOG_TRASHED(PermissionType.PAGE),
    BLOG_UPDATED(PermissionType.PAGE),
    BLOG_FOLLOWED(PermissionType.PAGE),

    COMMENT_CREATED(PermissionType.PAGE),
    COMMENT_REMOVED(PermissionType.PAGE),
    COMMENT_UPDATED(PermissionType.PAGE),

    USER_CONTENT_IS_LIKED(PermissionType.PAGE),
    LABEL_ADDED(PermissionType.PAGE),
    LABEL_CREATED(PermissionType.PAGE),
    LABEL_DELETED(PermissionType.PAGE),
    LABEL_REMOVED(PermissionType.PAGE),
    LIKE_CREATED(PermissionType.PAGE),
    LIKE_REMOVED(PermissionType.PAGE),

    PAGE_INTERNAL_LINK_ADDED(PermissionType.PAGE),
    PAGE_CREATED(PermissionType.PAGE),
    PAGE_REMOVED(PermissionType.PAGE),
    PAGE_RESTORED(PermissionType.PAGE),
    PAGE_TRASHED(PermissionType.PAGE),
    PAGE_UPDATED(PermissionType.PAGE),
    PAGE_FOLLOWED(PermissionType.PAGE),

    SPACE_CREATED(PermissionType.SPACE),
    SPACE_REMOVED(PermissionType.SPACE),
    SPACE_UPDATED(PermissionType.SPACE),
    SPACE_FOLLOWED(PermissionType.SPACE),

    PERSONAL_SPACE_CREATED(PermissionType.SPACE),

    /**
     * From here down the constants use the no-argument constructor, so getPermissionType returns
     * NONE for each of them.
     */
    SEARCHED,

    USER_FOLLOWED,
    USER_BE_FOLLOWED,

    USER_PROFILE_UPDATED,
    USER_PROFILE_PICTURE_UPDATED,
    SCORE_LEADER_DAY_CHANGED,
    SCORE_LEADER_WEEK_CHANGED,
    SCORE_LEADER_MONTH_CHANGED,
    SCORE_LEADER_YEAR_CHANGED,
    SCORE_LEADER_OVERALL_CHANGED,

    ACHIEVEMENT_ADDED,

    DECREASE,

    LOGIN,
    LOGOUT;

    /**
     * Shared start of every label and description key built below, so changing it changes all of
     * those keys.
     */
    public static final String AWARDS_EVENT_PREFIX = "io.syratix.confluence.addons.awards.event.";
    /**
     * Starts as NONE, and the no-argument constructor leaves it that way, so only constants that
     * pass a type override it.
     */
    private PermissionType permissionType = PermissionType.NONE;

    AwardsEvent() {

    }

    AwardsEvent(PermissionType permissionType) {
        this.permissionType = permissionType;
    }

    public PermissionType getPermissionType() {
        return permissionType;
    }

    /**
     * SPACE is used by the space events. PAGE is used by the attachment, blog, comment, label,
     * like and page events. NONE is used by the rest.
     */
    public enum PermissionType {
        SPACE,
        PAGE,
        NONE
    }

    /**
     * For LOGIN this gives "io.syratix.confluence.addons.awards.event.LOGIN.label".
     */
    public String getLabelI18nKey() {
        return AWARDS_EVENT_PREFIX + name() + ".label";
    }

    /**
     * For LOGIN this gives "io.syratix.confluence.addons.awards.event.LOGIN.description".
     */
    public String getDescriptionI18nKey() {
        return AWARDS_EVENT_PREFIX + name() + ".description";
    }
}

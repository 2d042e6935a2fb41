/*
 * Active Objects entity for a rating category, stored in the Category table. Each row holds a
 * name, an enabled flag, a description, a display order, an icon name and two label-filter
 * strings. Each column name is declared once as a constant and shared by the matching accessor and
 * mutator. Renaming a constant therefore changes the mapped database column for both.
 */
package io.syratix.confluence.addons.rate.ao;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Table;

@Table("Category")
public interface CategoryEntity extends Entity {

    public static final String COLUMN_CATEGORY_NAME = "CATEGORY_NAME";
    public static final String COLUMN_ENABLED = "ENABLED";
    public static final String COLUMN_DESCRIPTION = "DESCRIPTION";
    public static final String COLUMN_ORDER = "ORDER";
    public static final String COLUMN_FONT_AWESOME_ICON = "FONT_AWESOME_ICON";
    public static final String COLUMN_CONTENT_LABEL_FILTER = "CONTENT_LABEL_FILTER";
    public static final String COLUMN_SPACE_LABEL_FILTER = "SPACE_LABEL_FILTER";

    @Mutator(COLUMN_CATEGORY_NAME)
    public void setCategoryName(String categoryName);

    @Mutator(COLUMN_ENABLED)
    public void setEnabled(boolean enabled);

    @Mutator(COLUMN_DESCRIPTION)
    public void setDescription(String description);

    @Mutator(COLUMN_FONT_AWESOME_ICON)
    public void setFontAwesomeIcon(String fontAwesomeIcon);

    @Mutator(COLUMN_ORDER)
    public void setOrder(int order);

    @Accessor(COLUMN_FONT_AWESOME_ICON)
    public String getFontAwesomeIcon();

    @Accessor(COLUMN_CATEGORY_NAME)
    public String getCategoryName();

    @Accessor(COLUMN_DESCRIPTION)
    public String getDescription();

    @Accessor(COLUMN_ORDER)
    public int getOrder();

    @Accessor(COLUMN_ENABLED)
    public boolean isEnabled();


    /**
     * Both label filters are stored as single strings; any list structure inside them is not
     * parsed at this level.
     */
    @Mutator(COLUMN_CONTENT_LABEL_FILTER)
    void setContentLabelFilter(String contentLabelFilter);

    @Accessor(COLUMN_CONTENT_LABEL_FILTER)
    String getContentLabelFilter();


    @Mutator(COLUMN_SPACE_LABEL_FILTER)
    void setSpaceLabelFilter(String spaceLabelFilter);

    @Accessor(COLUMN_SPACE_LABEL_FILTER)
    String getSpaceLabelFilter();
}

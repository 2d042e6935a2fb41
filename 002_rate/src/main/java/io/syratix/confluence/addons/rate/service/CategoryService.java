/*
 * Manages the rating categories stored through ActiveObjects: reading them sorted and optionally
 * narrowed by a content's labels, looking one up by id, and creating, updating and deleting them.
 * Every read through getCategories first runs checkForUpdates, which seeds three default
 * categories once and records that in a global Bandana flag. Each write method first throws in
 * read-only access mode, then requires the current thread's user to be an admin. A refused add or
 * update returns a negative code, while a refused delete just returns after a warning. Deleting a
 * category also removes its ratings and their feedback and reindexes the affected content.
 */
package io.syratix.confluence.addons.rate.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.exceptions.ReadOnlyException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;

import io.syratix.atlassian.sdk.internal.util.BatchHelper;
import io.syratix.confluence.addons.rate.ao.CategoryEntity;
import io.syratix.confluence.addons.rate.ao.FeedbackEntity;
import io.syratix.confluence.addons.rate.ao.RatingEntity;
import io.syratix.confluence.addons.rate.functions.ContentLabelFilterPredicate;
import io.syratix.confluence.addons.rate.functions.SpaceLabelFilterPredicate;
import io.syratix.confluence.addons.rate.rest.pojo.Criterion;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * The object responsible for managing the categories.
 */
@Named
public class CategoryService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CategoryService.class);
    /**
     * Offset on the first result.
     */
    private static final int DEFAULT_OFFSET = 0;
    private final UserManager userManager;
    private final AccessModeService accessModeService;
    private final I18nResolver i18nResolver;
    private final PageManager pageManager;
    private final ConfluenceIndexer confluenceIndexer;
    /**
     * Source of the ActiveObjects and Bandana manager used for all storage in this class.
     */
    private final ConfluenceServices confluence;

    @Inject
    public CategoryService(@ComponentImport final UserManager userManager,
                           @ComponentImport final PageManager pageManager,
                           @ComponentImport @Qualifier("confluenceIndexer") final ConfluenceIndexer confluenceIndexer,
                           final AccessModeService accessModeService, final I18nResolver i18nResolver,
                           ConfluenceServices confluenceServices) {
        this.userManager = userManager;
        this.accessModeService = accessModeService;
        this.i18nResolver = i18nResolver;
        this.pageManager = pageManager;
        this.confluenceIndexer = confluenceIndexer;
        confluence = confluenceServices;
    }

    /**
     * Unfiltered variant: passing null skips label filtering, so every category matching the
     * enabled flag is returned.
     */
    public List<CategoryEntity> getCategories(boolean onlyActive) {
        return getCategories(onlyActive, null);
    }
    
    /**
     * Returns the categories, optionally only the enabled ones, filtered by the labels of the given content.
     *
     * @param onlyActive whether only enabled categories are returned
     * @param contentEntityId id of the content whose labels filter the categories, or null for no filtering
     * @return list of categories sorted by order and name
     */
    public List<CategoryEntity> getCategories(boolean onlyActive, final Long contentEntityId) {
        // Runs before the query so the default categories exist by the time the very first read
        // looks for them.
        checkForUpdates();

        // The database ordering by name is only a starting point; the sort below decides the final
        // order.
        Query query = Query.select().order("CATEGORY_NAME");
        if(onlyActive) {
            query = query.where("ENABLED = ?", true);
        }
        // Arrays.asList gives a fixed-size list backed by the array. Sorting it in place works,
        // but adding or removing elements would throw whenever no label filtering replaces the
        // list.
        List<CategoryEntity> categories = Arrays.asList(confluence.getActiveObjects().find(CategoryEntity.class, query));

        categories = this.filterContentAndSpaceLabels(contentEntityId, categories);

        // sort by order, name
        categories.sort((o1, o2) -> {
            // Null entries compare as equal to anything rather than failing the sort.
            if(o1 == null || o2 == null){
                return 0;
            }
            else {
                // Equal orders fall back to a case-insensitive name comparison: for example, two
                // order-0 categories "structure" and "Significance" sort as Significance,
                // structure.
                if(o1.getOrder() == o2.getOrder()){
                    return o1.getCategoryName().compareToIgnoreCase(o2.getCategoryName());
                }
                // Lower order sorts first: order 1 against order 2 gives 1 - 2 = -1, so the
                // order-1 category comes first.
                return o1.getOrder() - o2.getOrder();
            }
        });
        return categories;
    }

    /**
     * Gets a category by its category ID
     * @param categoryId id of the category
     * @return the category, or null if there is none
     */
    public CategoryEntity getCriterion(long categoryId) {
        // Looks up by primary key, so at most one row is expected. The first element is taken, and
        // an empty result yields null, which updateCategory maps to -3.
        final Query query = Query.select().where("ID = ?", categoryId);
        CategoryEntity[] categories = confluence.getActiveObjects().find(CategoryEntity.class, query);
        return categories.length == 0 ? null : categories[0];
    }

    public void deleteCategory(final int categoryId) {

        // Read-only mode is checked before permissions, so even admins get a ReadOnlyException
        // carrying the localized delete banner text.
        if (accessModeService.isReadOnlyAccessModeEnabled()) {
            throw new ReadOnlyException(i18nResolver.getText("io.syratix.confluence.addons.rate.read.only.mode.category.delete.banner.message"));
        }

        // The acting user comes from the current request thread, not from a parameter. A non-admin
        // ends the call with a warning, with no exception and no return value.
        final ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        if (!userManager.isAdmin(confluenceUser.getKey())) {
            LOGGER.warn("User {} tried to delete a category without the needed permission.", confluenceUser.getName());
            return;
        }

        // Ratings are found by their category id column and handled one by one before the category
        // row itself is removed.
        final Query ratingQuery = Query.select()
                .from(RatingEntity.class)
                .where("CATEGORYID = ?", categoryId);

        BatchHelper.processEach(confluence.getActiveObjects(), ratingQuery, RatingEntity.class, (activeObjects, ratingEntity) -> {
            // Each rating's feedback rows, linked through RATINGID, are deleted before the rating
            // they point to, so no feedback is left referring to a removed rating.
            final Query feedbackQuery = Query.select()
                    .where("RATINGID = ?", ratingEntity.getID());
            BatchHelper.process(activeObjects, feedbackQuery, FeedbackEntity.class, ActiveObjects::delete, DEFAULT_OFFSET, false);

            // The content id is read before the delete so it is still at hand for the reindex.
            final long contentId = ratingEntity.getContentId();
            activeObjects.delete(ratingEntity);

            // Reindexing makes RatingExtractor rebuild this content's fields so they reflect the
            // removed ratings. Content that can no longer be found by id is skipped.
            final ContentEntityObject contentEntityObject = pageManager.getById(contentId);
            if (contentEntityObject != null) {
                confluenceIndexer.reIndex(contentEntityObject);
            }
        }, DEFAULT_OFFSET, false);

        // The category row is removed last, by a direct SQL delete on its id, after its dependent
        // ratings are gone.
        confluence.getActiveObjects().deleteWithSQL(CategoryEntity.class, "ID = ?", categoryId);
        LOGGER.debug("Category deleted: {}", categoryId);
    }

    /**
     * Adds a new category.
     * @param criterion the data of the new category
     * @return the id of the new category; possible magic numbers: -1,-2
     */
    @Transactional
    public int addCategory(final Criterion criterion) {
        if (accessModeService.isReadOnlyAccessModeEnabled()) {
            throw new ReadOnlyException(i18nResolver.getText("io.syratix.confluence.addons.rate.read.only.mode.category.add.banner.message"));
        }

        final ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        // A non-admin gets -1 and a blank name gets -2. A row is created only past both checks, so
        // any other result is the new row's id.
        if (!userManager.isAdmin(confluenceUser.getKey())) {
            LOGGER.warn("User {} tried to create a category without the needed permission.", confluenceUser.getName());
            return -1;
        }
        
        // Whitespace-only names count as empty: "  " trims to length 0 and returns -2.
        if (criterion.getName() == null || criterion.getName().trim().length() == 0) {
            LOGGER.warn("Name may not be empty.");
            return -2;
        }        

        // Every field of the request is written as given. Unlike the defaults seeded in
        // checkForUpdates, the two label filters are set here too.
        final CategoryEntity categoryDB = confluence.getActiveObjects().create(CategoryEntity.class,
                new DBParam("CATEGORY_NAME", criterion.getName()),
                new DBParam("DESCRIPTION", criterion.getDescription()),
                new DBParam("ORDER", criterion.getOrder()),
                new DBParam("FONT_AWESOME_ICON", criterion.getFontawesome()),
                new DBParam("ENABLED", criterion.isEnabled()),
                new DBParam("CONTENT_LABEL_FILTER", criterion.getContentLabelFilter()),
                new DBParam("SPACE_LABEL_FILTER", criterion.getSpaceLabelFilter()));

        LOGGER.debug("Category created: {}", categoryDB.getID());
        return categoryDB.getID();
    }

    /**
     * Updates a category.
     * @param criterion the new data of the category
     * @return the id of the category; possible magic numbers: -1,-2,-3
     */
    @Transactional
    public int updateCategory(final Criterion criterion) {
        if (accessModeService.isReadOnlyAccessModeEnabled()) {
            throw new ReadOnlyException(i18nResolver.getText("io.syratix.confluence.addons.rate.read.only.mode.category.update.banner.message"));
        }
        final ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        if (!userManager.isAdmin(confluenceUser.getKey())) {
            LOGGER.warn("User {} tried to create a category without the needed permission.", confluenceUser.getName());
            return -1;
        }
        
        if (criterion.getName() == null || criterion.getName().trim().length() == 0) {
            LOGGER.warn("Name may not be empty.");
            return -2;
        }

        // The category must exist: a null lookup for the request's id gives -3. This is checked
        // only after the permission (-1) and name (-2) checks.
        final CategoryEntity category = this.getCriterion(criterion.getId());
        if(category == null) {
            LOGGER.warn("There was no category for id {}", criterion.getId());
            return -3;
        }

        // Every editable column is overwritten from the request, and the changes are persisted
        // only by save() below.
        category.setCategoryName(criterion.getName());
        category.setDescription(criterion.getDescription());
        category.setOrder(criterion.getOrder());
        category.setFontAwesomeIcon(criterion.getFontawesome());
        category.setEnabled(criterion.isEnabled());
        category.setContentLabelFilter(criterion.getContentLabelFilter());
        category.setSpaceLabelFilter(criterion.getSpaceLabelFilter());
        category.save();

        LOGGER.debug("Category updated: {}", category.getID());
        return category.getID();
    }

    /**
     * Gets labels for the content and its space, filters the categories using the label filters and returns the result
     * @param contentEntityId id of the content, or null for no filtering
     * @param categories the categories to filter
     * @return the filtered categories
     */
    private List<CategoryEntity> filterContentAndSpaceLabels(final Long contentEntityId, List<CategoryEntity> categories) {
        /*
         * Only if we have an ID we filter the categories
         */
        if(contentEntityId != null){
            // A content id that matches no content leaves the list unfiltered, just as a null id
            // does.
            final ContentEntityObject contentEntityObject = pageManager.getById(contentEntityId);
            if (contentEntityObject != null) {
                // Content labels filter first. The space-label predicate then applies only to
                // content that belongs to a space, so other content keeps every category that
                // passes the content filter.
                categories = categories.stream().filter(new ContentLabelFilterPredicate(contentEntityObject)).collect(Collectors.toList());

                if(contentEntityObject instanceof SpaceContentEntityObject) {
                    categories = categories.stream().filter(new SpaceLabelFilterPredicate((SpaceContentEntityObject) contentEntityObject)).collect(Collectors.toList());
                }
            }
        }
        return categories;
    }

    /**
     * Checks whether the updates have been performed before performing a new update. Synchronized,
     * so two first reads do not both insert the defaults.
     */
    private synchronized void checkForUpdates() {
        // Presence of the flag under the global Bandana context, whatever its value, marks the
        // defaults as already inserted for the whole instance.
        if (confluence.getBandanaManager().getValue(
                new ConfluenceBandanaContext(),
                "syratix.rate-add-on.default-data-inserted") != null) {
            LOGGER.debug("Skipping update, as it is already applied.");
        } else {
            LOGGER.debug("Inserting default values.");
            confluence.getActiveObjects().find(CategoryEntity.class);

            // The three defaults all get order 0, so getCategories orders them by name:
            // Perspicuity, Significance, Structure. HashMap iteration order only affects the order
            // in which they are inserted.
            final Map<String, String[]> defaultCategories = new HashMap<>();
            defaultCategories.put("Perspicuity", new String[] {"How perspicacious is this content?", "fas fa-user"});
            defaultCategories.put("Structure", new String[] {"How well structured is this content?", "fas fa-cubes"});
            defaultCategories.put("Significance", new String[] {"How significant is this content?", "far fa-lightbulb"});

            for (final Map.Entry<String, String[]> defaultContent : defaultCategories.entrySet()) {
                final CategoryEntity category = confluence.getActiveObjects().create(CategoryEntity.class,
                        new DBParam("CATEGORY_NAME", defaultContent.getKey()),
                        new DBParam("DESCRIPTION", defaultContent.getValue()[0]),
                        new DBParam("ORDER", 0),
                        new DBParam("FONT_AWESOME_ICON", defaultContent.getValue()[1]),
                        new DBParam("ENABLED", true));
                category.save();
            }

            // The flag is set after the rows are created; from then on every call takes the skip
            // branch.
            confluence.getBandanaManager().setValue(
                    new ConfluenceBandanaContext(),
                    "syratix.rate-add-on.default-data-inserted",
                    true);
        }
    }
}

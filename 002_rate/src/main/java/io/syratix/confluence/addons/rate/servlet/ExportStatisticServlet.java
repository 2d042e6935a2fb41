/*
 * Streams the rating statistics as a CSV download to any logged-in user and sends anonymous
 * requests to login. The header row is built from localized labels and the rating categories. The
 * body is then written in pages of 500 items by calling StatisticService.getStatisticResults
 * repeatedly with the same space and title filters. Text cells are quoted and escaped so that
 * quotes and leading formula characters stay plain text in spreadsheets. The separator and the
 * choice to show averages come from the settings and are shared by header and body, so the columns
 * line up.
 */
package io.syratix.confluence.addons.rate.servlet;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import io.syratix.confluence.addons.rate.ao.CategoryEntity;
import io.syratix.confluence.addons.rate.rest.pojo.CategoryItem;
import io.syratix.confluence.addons.rate.rest.pojo.StatisticItem;
import io.syratix.confluence.addons.rate.service.CategoryService;
import io.syratix.confluence.addons.rate.service.PersistenceService;
import io.syratix.confluence.addons.rate.service.StatisticResults;
import io.syratix.confluence.addons.rate.service.StatisticService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportStatisticServlet extends HttpServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportStatisticServlet.class);

    private static final String I18N_TABLE_HEAD_PREFIX = "io.syratix.confluence.addons.rate.statistic-macro.table.head.";

    /**
     * Every text cell is wrapped in quotes, and a quote inside a value is doubled, following the
     * usual CSV convention.
     */
    private static final String QUOTE = "\"";

    private final UserManager userManager;

    private final LoginUriProvider loginUriProvider;

    private final StatisticService statisticService;

    private final PersistenceService persistenceService;

    private final CategoryService categoryService;

    private final I18nResolver i18nResolver;

    public ExportStatisticServlet(UserManager userManager, LoginUriProvider loginUriProvider,
                                  StatisticService statisticService, PersistenceService persistenceService, CategoryService categoryService,
                                  I18nResolver i18nResolver) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.statisticService = statisticService;
        this.persistenceService = persistenceService;
        this.categoryService = categoryService;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        UserKey user = userManager.getRemoteUserKey();

        // There is no admin check here: any logged-in user may export, and the permission filter
        // inside StatisticService limits what they get.
        if (user == null) {
            redirectToLogin(request, response);
            return;
        }

        try {

            ServletOutputStream outputStream = response.getOutputStream();

            response.setContentType("text/csv; charset=UTF-8");
            response.setCharacterEncoding("UTF-8");

            // The parameter is a comma-separated list with spaces removed before splitting, so
            // "DEV, OPS" becomes {DEV, OPS}. A missing or blank value leaves the set empty, which
            // StatisticService treats as no space filter.
            String paramSpaceKeys = request.getParameter("spaceKeys");
            Set<String> spaceKeys = new HashSet<String>();

            if (StringUtils.isNotBlank(paramSpaceKeys)) {
                paramSpaceKeys = paramSpaceKeys.replace(" ", "");
                spaceKeys = new HashSet<String>(Arrays.asList(paramSpaceKeys.split(",")));
            }

            // Both values are read once and passed to header and body, so every row of one file
            // has the same column layout.
            boolean showAverage = persistenceService.showAverage();
            String seperator = persistenceService.getSettings().getStatisticExportSeperator();

            // write the header
            outputStream.write(generateHead(showAverage, seperator).getBytes(StandardCharsets.UTF_8));

            response.setHeader("Content-Disposition", "attachment; filename=export.csv");

            // The title parameter is passed as given; a null or blank value adds no title filter,
            // because StatisticService only filters when the title is not blank.
            generateBody(showAverage, seperator, outputStream, spaceKeys, request.getParameter("title"), 0, 500);

            outputStream.flush();
            outputStream.close();

        } catch (Exception e) {
            LOGGER.error("Exception while generating excel export", e);
            // Once part of the CSV has reached the client, the status can no longer change, so an
            // error status is sent only while the response is uncommitted; otherwise the download
            // simply ends early.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * Column order is title, type, space name, space key and number of rated users, then per
     * category either one column or, with averages, a ratings column and an average column.
     * Category names are escaped, and the user-count label is left unquoted like the number below
     * it. The categories come from the same getCategories(true) call that StatisticService uses
     * when it builds each StatisticItem.
     */
    private String generateHead(boolean showAverage, String seperator) {
        StringBuilder outputResult = new StringBuilder();
        outputResult.append(QUOTE)
                .append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "content.title"))
                .append(QUOTE);
        outputResult.append(seperator + QUOTE)
                .append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "content.type"))
                .append(QUOTE);
        outputResult.append(seperator + QUOTE)
                .append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "space.name"))
                .append(QUOTE);
        outputResult.append(seperator + QUOTE)
                .append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "space.key"))
                .append(QUOTE);
        outputResult
                .append(seperator)
                .append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "number-of-rated-users"));

        for (CategoryEntity category : categoryService.getCategories(true)) {
            if (showAverage) {
                outputResult.append(seperator + QUOTE)
                        .append(escapeCsvValue(category.getCategoryName() + " "
                                + i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "ratings")))
                        .append(QUOTE);
                outputResult.append(seperator + QUOTE)
                        .append(escapeCsvValue(category.getCategoryName() + " "
                                + i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "average")))
                        .append(QUOTE);
            } else {
                outputResult.append(seperator + QUOTE)
                        .append(escapeCsvValue(category.getCategoryName()))
                        .append(QUOTE);
            }
        }

        outputResult.append("\n");

        LOGGER.debug(outputResult.toString());

        return outputResult.toString();
    }

    /**
     * Writes one page of rows, then recurses with offset plus limit while the search total exceeds
     * the rows covered so far; 1200 hits give calls at offsets 0, 500 and 1000. An empty page ends
     * the recursion without writing anything. Each page is built in memory and written in one
     * piece.
     */
    private void generateBody(boolean showAverage, String seperator, OutputStream outputStream, Set<String> spaceKeys, String title, int offset, int limit) throws IOException {
        StatisticResults statisticResults = statisticService.getStatisticResults(spaceKeys, title, offset, limit, null, null);

        if (statisticResults.getData().size() > 0) {
            StringBuilder outputResultBuilder = new StringBuilder();

            for (StatisticItem statisticItem : statisticResults.getData()) {
                outputResultBuilder.append(QUOTE)
                        .append(escapeCsvValue(statisticItem.getTitle()))
                        .append(QUOTE);
                outputResultBuilder.append(seperator + QUOTE)
                        .append(escapeCsvValue(statisticItem.getType()))
                        .append(QUOTE);
                outputResultBuilder.append(seperator + QUOTE)
                        .append(escapeCsvValue(statisticItem.getSpaceName()))
                        .append(QUOTE);
                outputResultBuilder.append(seperator + QUOTE)
                        .append(escapeCsvValue(statisticItem.getSpaceKey()))
                        .append(QUOTE);
                // Counts and averages are numbers, so they stay unquoted.
                outputResultBuilder
                        .append(seperator)
                        .append(statisticItem.getUserCount());

                List<CategoryItem> categoryStatisticItems = statisticItem.getCategoryItems();

                // Each category item adds its count, followed by its average when averages are
                // shown, matching the header's ratings and average pair.
                for (CategoryItem categoryStatisticItem : categoryStatisticItems) {
                    outputResultBuilder
                            .append(seperator)
                            .append(categoryStatisticItem.getCount());
                    if (showAverage) {
                        outputResultBuilder
                            .append(seperator)
                            .append(categoryStatisticItem.getAverage());
                    }
                }
                outputResultBuilder.append("\n");
            }

            outputStream.write(outputResultBuilder.toString().getBytes(StandardCharsets.UTF_8));

            if (statisticResults.getRecordsTotal() > (offset + limit)) {
                generateBody(showAverage, seperator, outputStream, spaceKeys, title, offset + limit, limit);
            }
        }

    }

    /**
     * String.valueOf turns null into "null". A value starting with =, +, -, @, tab or carriage
     * return gets a leading apostrophe so spreadsheets show it as text instead of running it as a
     * formula, and then quotes are doubled; =A1"x" becomes '=A1""x"".
     */
    private static String escapeCsvValue(Object value) {
        String text = String.valueOf(value);
        if (!text.isEmpty() && "=+-@\t\r".indexOf(text.charAt(0)) >= 0) {
            text = "'" + text;
        }
        return text.replace(QUOTE, QUOTE + QUOTE);
    }

    /**
     * Sends the browser to the login page with the full requested URL, query string included, as
     * the return target.
     */
    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

}

/*
 * Streams a CSV download of karma point events, badges or medals in a date window given by the
 * start, end and type query parameters. doGet sends anonymous callers to the login page, writes
 * one header row of localized column titles, and then asks the matching manager for entries page
 * by page, writing each page as rows as soon as it is built. Every field is wrapped in double
 * quotes and fields are separated by commas, with a newline after each row; free-text fields
 * double any quote inside them. Failures are logged and answered with a 500 if the response is not
 * yet committed.
 */
package io.syratix.confluence.addons.awards.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import io.syratix.confluence.addons.awards.ao.BadgeEntry;
import io.syratix.confluence.addons.awards.ao.KarmaEntry;
import io.syratix.confluence.addons.awards.ao.MedalDao;
import io.syratix.confluence.addons.awards.services.BadgeManager;
import io.syratix.confluence.addons.awards.services.KarmaEventManager;
import io.syratix.confluence.addons.awards.services.MedalManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportServlet extends HttpServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportServlet.class);
    /**
     * Field separator passed as the seperator argument to every head and body generator.
     */
    private final String SEPERATOR  = ",";
    /**
     * Column title keys are this prefix plus a column suffix, for example the prefix followed by
     * "karma.id" for the first points column.
     */
    private final static String I18N_TABLE_HEAD_PREFIX = "io.syratix.confluence.addons.awards.administration.export.table.head.";
    private static final String QUOTE = "\"";
    /** A quote inside a quoted field is written twice */
    private static final String ESCAPED_QUOTE = QUOTE + QUOTE;

    private final UserManager userManager;
    private final KarmaEventManager karmaEventManager;
    private final MedalManager medalManager;
    private final BadgeManager badgeManager;
    private final I18nResolver i18nResolver;
    private final LoginUriProvider loginUriProvider;

    public ExportServlet(UserManager userManager,
                         KarmaEventManager karmaEventManager,
                         MedalManager medalManager,
                         BadgeManager badgeManager,
                         I18nResolver i18nResolver,
                         @ComponentImport LoginUriProvider loginUriProvider)
    {
        this.userManager = userManager;
        this.karmaEventManager = karmaEventManager;
        this.medalManager = medalManager;
        this.badgeManager = badgeManager;
        this.i18nResolver = i18nResolver;
        this.loginUriProvider = loginUriProvider;

    }

    /**
     * Serves GET only. Output goes straight to the response stream, so by the time a late failure
     * happens earlier pages may already have reached the client.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // check if user logged in
        UserKey user = userManager.getRemoteUserKey();
        // A null remote user key means nobody is logged in; the login redirect keeps the requested
        // URL and query so the user lands back on the same export.
        if (user == null)
        {
            redirectToLogin(request, response);
            return;
        }
        try{
        // The generators encode every string to UTF-8 bytes themselves before writing, so the
        // charset set below only labels the bytes for the client.
        final OutputStream outputStream = response.getOutputStream();

        response.setContentType( "text/csv; charset=UTF-8" );
        response.setCharacterEncoding("UTF-8");
        // Both dates are parsed as yyyy-MM-dd in the default time zone, giving midnight of that
        // day; a value that does not parse throws ParseException, handled by the catch below.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String startDate = request.getParameter("start");
        Date start = sdf.parse(startDate);
        long millisStart = start.getTime();

        String endDate = request.getParameter("end");
        Date end = sdf.parse(endDate);
        long millisEnd = end.getTime();
        // include the whole end day
        millisEnd += DateUtils.MILLIS_PER_DAY;

        // A missing type parameter makes equals throw NullPointerException, which the catch
        // handles; any value other than "points" or "badge" falls through to the medal export.
        String type = request.getParameter("type");
        if(type.equals("points")) {
            outputStream.write(generateHeadPoints(SEPERATOR).getBytes(StandardCharsets.UTF_8));
            response.setHeader( "Content-Disposition", "attachment; filename=export-points.csv" );
            // Starts at offset 0 with pages of 500 entries; the body generators advance the offset
            // themselves until a page comes back empty.
            generateBodyPoints(SEPERATOR, outputStream, 0, 500, millisStart, millisEnd);
        }
        else if(type.equals("badge")) {
            outputStream.write(generateHeadBadge(SEPERATOR).getBytes(StandardCharsets.UTF_8));
            response.setHeader( "Content-Disposition", "attachment; filename=export-badges.csv" );
            generateBodyBadge(SEPERATOR, outputStream, 0, 500, millisStart, millisEnd);
        }
        else {
            outputStream.write(generateHeadMedal(SEPERATOR).getBytes(StandardCharsets.UTF_8));
            response.setHeader( "Content-Disposition", "attachment; filename=export-medals.csv" );
            generateBodyMedal(SEPERATOR, outputStream, 0, 500, millisStart, millisEnd);
        }
        // Flushed and closed only after the last, empty page has ended the generator's paging.
        outputStream.flush();
        outputStream.close();
        } catch(Exception e){
            LOGGER.error("Exception while generating excel export", e);
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * Builds the seven points column titles in the same order in which generateBodyPoints writes
     * the fields of each row, so the two must be changed together.
     */
    private String generateHeadPoints(String seperator) {

        final StringBuilder outputResult = new StringBuilder();

        outputResult.append(QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "karma.id")).append(QUOTE);
        outputResult.append(seperator+QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "karma.contextId")).append(QUOTE);
        outputResult.append(seperator+QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "karma.description")).append(QUOTE);
        outputResult.append(seperator+QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "karma.eventKey")).append(QUOTE);
        outputResult.append(seperator+QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "karma.karma")).append(QUOTE);
        outputResult.append(seperator+QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "karma.userId")).append(QUOTE);
        outputResult.append(seperator+QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "karma.creationDate")).append(QUOTE);
        outputResult.append("\n");

        LOGGER.debug(outputResult.toString());
        return outputResult.toString();

    }

    /**
     * Seven badge column titles, in the order generateBodyBadge writes each row.
     */
    private String generateHeadBadge(String seperator) {

        final StringBuilder outputResult = new StringBuilder();

        outputResult.append(QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "badge.id")).append(QUOTE);
        outputResult.append(seperator+QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "badge.awardTime")).append(QUOTE);
        outputResult.append(seperator+QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "badge.progress")).append(QUOTE);
        outputResult.append(seperator+QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "badge.user")).append(QUOTE);
        outputResult.append(seperator+QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "badge.achievement.uuid")).append(QUOTE);
        outputResult.append(seperator+QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "badge.achievement.name")).append(QUOTE);
        outputResult.append(seperator+QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "badge.achievement.description")).append(QUOTE);
        outputResult.append("\n");

        LOGGER.debug(outputResult.toString());
        return outputResult.toString();
    }

    /**
     * Eight medal column titles, in the order generateBodyMedal writes each row.
     */
    private String generateHeadMedal(String seperator) {

        final StringBuilder outputResult = new StringBuilder();

        outputResult.append(QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "medal.id")).append(QUOTE);
        outputResult.append(seperator+QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "medal.awardTime")).append(QUOTE);
        outputResult.append(seperator+QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "medal.description")).append(QUOTE);
        outputResult.append(seperator+QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "medal.receiver")).append(QUOTE);
        outputResult.append(seperator+QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "medal.sender")).append(QUOTE);
        outputResult.append(seperator+QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "medal.achievement.uuid")).append(QUOTE);
        outputResult.append(seperator+QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "medal.achievement.name")).append(QUOTE);
        outputResult.append(seperator+QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "medal.achievement.description")).append(QUOTE);
        outputResult.append("\n");

        LOGGER.debug(outputResult.toString());
        return outputResult.toString();
    }

    /**
     * Fetches one page of karma entries and, when it is non-empty, writes its rows and calls
     * itself with offset + limit; the first empty page ends the recursion. If the manager returns
     * 500, 500, 200 and then no entries, calls run with offsets 0, 500, 1000 and 1500, and the
     * fourth stops.
     */
    private void generateBodyPoints(String seperator, OutputStream outputStream, int offset, int limit, long millisStart, long millisEnd) throws IOException {
        KarmaEntry[] karmaEntries = this.karmaEventManager.getKarmaEntries(offset, limit, millisStart, millisEnd);

        if (karmaEntries.length > 0) {

            StringBuilder outputResultBuilder = new StringBuilder();

            for (KarmaEntry karmaEntry : karmaEntries) {
                outputResultBuilder.append(QUOTE).append(karmaEntry.getID()).append(QUOTE);
                String contextId = karmaEntry.getContextId();
                // A null context id still writes an empty quoted field so the following columns
                // stay in place.
                if(contextId != null){
                    outputResultBuilder.append(seperator+QUOTE).append(contextId).append(QUOTE);
                }else{
                    outputResultBuilder.append(seperator+QUOTE).append(QUOTE);
                }
                String description = karmaEntry.getDescription();
                if(description != null){
                    // Doubles quotes inside the description so it stays one field: say "hi" is
                    // written as "say ""hi""".
                    outputResultBuilder.append(seperator+QUOTE).append(description.replace(QUOTE, ESCAPED_QUOTE)).append(QUOTE);
                }else{
                    outputResultBuilder.append(seperator+QUOTE).append(QUOTE);
                }
                // This column holds the localized message looked up from the event key, not the
                // raw key, using a key made of the event prefix, the event key and ".message".
                outputResultBuilder.append(seperator+QUOTE).append(i18nResolver.getText("io.syratix.confluence.addons.awards.event." + karmaEntry.getEventKey() + ".message")).append(QUOTE);
                outputResultBuilder.append(seperator+QUOTE).append(karmaEntry.getKarma()).append(QUOTE);

                String username = "";
                // An entry without a karma user gives an empty name; a user whose profile can no
                // longer be found is written as "Anonymous".
                if (karmaEntry.getKarmaUser() != null) {
                    UserKey userKey = new UserKey(karmaEntry.getKarmaUser().getUserKey());
                    UserProfile profile = userManager.getUserProfile(userKey);
                    username = profile == null ? "Anonymous" : profile.getUsername();
                }
                outputResultBuilder.append(seperator+QUOTE).append(username).append(QUOTE);

                // Creation time is written as dd.MM.yyyy HH:mm:ss in the default time zone, a
                // different pattern from the yyyy-MM-dd used for the request parameters.
                DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                long milliSeconds = karmaEntry.getCreationTime();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(milliSeconds);
                outputResultBuilder.append(seperator+QUOTE).append(formatter.format(calendar.getTime())).append(QUOTE);

                outputResultBuilder.append("\n");
            }

            // Each page goes to the stream before the next page is fetched, so only one page of
            // rows is held in the builder at a time.
            outputStream.write(outputResultBuilder.toString().getBytes(StandardCharsets.UTF_8));
            generateBodyPoints(seperator, outputStream, offset + limit, limit, millisStart, millisEnd);

        }

    }

    /**
     * Pages through badge entries the same way as generateBodyPoints, advancing the offset by
     * limit until the manager returns an empty page.
     */
    private void generateBodyBadge(String seperator, OutputStream outputStream, int offset, int limit, long millisStart, long millisEnd) throws IOException {
        BadgeEntry[] badgeEntries = this.badgeManager.getBadges(offset, limit, millisStart, millisEnd);

        if (badgeEntries.length > 0) {

            StringBuilder outputResultBuilder = new StringBuilder();

            for (BadgeEntry badgeEntry : badgeEntries) {
                outputResultBuilder.append(QUOTE).append(badgeEntry.getID()).append(QUOTE);

                String time = "";
                // An award time of 0 leaves the time column empty instead of formatting the start
                // of the epoch.
                if(badgeEntry.getAwardTime() != 0){
                    DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                    long milliSeconds = badgeEntry.getAwardTime();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(milliSeconds);
                    time = formatter.format(calendar.getTime());
                }
                outputResultBuilder.append(seperator+QUOTE).append(time).append(QUOTE);
                // Progress is written as the badge entry returns it, without a percent sign.
                outputResultBuilder.append(seperator+QUOTE).append(badgeEntry.getProgressPercentage()).append(QUOTE);

                String username = "";
                if (badgeEntry.getKarmaUser() != null) {
                    UserKey userKey = new UserKey(badgeEntry.getKarmaUser().getUserKey());
                    UserProfile profile = userManager.getUserProfile(userKey);
                    username = profile == null ? "Anonymous" : profile.getUsername();
                }
                outputResultBuilder.append(seperator+QUOTE).append(username).append(QUOTE);

                String achievementUuid = "";
                String achievementName= "";
                String achievementDescription = "";
                // A badge without an achievement writes three empty fields, so the row keeps its
                // seven columns.
                if (badgeEntry.getAchievement() != null) {
                    achievementUuid = badgeEntry.getAchievement().getUuid();
                    achievementName = badgeEntry.getAchievement().getName();
                    achievementDescription = badgeEntry.getAchievement().getDescription();
                }
                outputResultBuilder.append(seperator+QUOTE).append(achievementUuid).append(QUOTE);
                // Name and description are free text, so quotes inside them are doubled as in the
                // points description.
                outputResultBuilder.append(seperator+QUOTE).append(StringUtils.replace(achievementName, QUOTE, ESCAPED_QUOTE)).append(QUOTE);
                outputResultBuilder.append(seperator+QUOTE).append(StringUtils.replace(achievementDescription, QUOTE, ESCAPED_QUOTE)).append(QUOTE);

                outputResultBuilder.append("\n");
            }

            outputStream.write(outputResultBuilder.toString().getBytes(StandardCharsets.UTF_8));
            generateBodyBadge(seperator, outputStream, offset + limit, limit, millisStart, millisEnd);
        }
    }

    /**
     * Pages through medals the same way as generateBodyPoints. Each medal is expected to have a
     * receiving user, a giving user and an achievement, which are read without null checks.
     */
    private void generateBodyMedal(String seperator, OutputStream outputStream, int offset, int limit, long millisStart, long millisEnd) throws IOException {
        MedalDao[] medalDaos = this.medalManager.getMedals(offset, limit, millisStart, millisEnd);

        if (medalDaos.length > 0) {

            StringBuilder outputResultBuilder = new StringBuilder();

            for (MedalDao medalDao : medalDaos) {
                outputResultBuilder.append(QUOTE).append(medalDao.getID()).append(QUOTE);

                DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                long milliSeconds = medalDao.getAwardTime();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(milliSeconds);
                outputResultBuilder.append(seperator+QUOTE).append(formatter.format(calendar.getTime())).append(QUOTE);

                // Quotes in the medal description are doubled so the field stays intact.
                outputResultBuilder.append(seperator+QUOTE).append(StringUtils.replace(medalDao.getDescription(), QUOTE, ESCAPED_QUOTE)).append(QUOTE);

                // Receiver and sender are each resolved to a username; a profile that no longer
                // exists is written as "Anonymous".
                UserKey receiverKey = new UserKey(medalDao.getKarmaUser().getUserKey());
                UserProfile receiverProfile = userManager.getUserProfile(receiverKey);
                String receiver = receiverProfile == null ? "Anonymous" : receiverProfile.getUsername();
                outputResultBuilder.append(seperator+QUOTE).append(receiver).append(QUOTE);

                UserKey senderKey = new UserKey(medalDao.getGivingKarmaUser().getUserKey());
                UserProfile senderProfile = userManager.getUserProfile(senderKey);
                String sender = senderProfile == null ? "Anonymous" : senderProfile.getUsername();
                outputResultBuilder.append(seperator+QUOTE).append(sender).append(QUOTE);

                // The achievement uuid is written as it is, while name and description have their
                // quotes doubled.
                outputResultBuilder.append(seperator+QUOTE).append(medalDao.getAchievement().getUuid()).append(QUOTE);
                outputResultBuilder.append(seperator+QUOTE).append(StringUtils.replace(medalDao.getAchievement().getName(), QUOTE, ESCAPED_QUOTE)).append(QUOTE);
                outputResultBuilder.append(seperator+QUOTE).append(StringUtils.replace(medalDao.getAchievement().getDescription(), QUOTE, ESCAPED_QUOTE)).append(QUOTE);

                outputResultBuilder.append("\n");
            }

            outputStream.write(outputResultBuilder.toString().getBytes(StandardCharsets.UTF_8));
            generateBodyMedal(seperator, outputStream, offset + limit, limit, millisStart, millisEnd);
        }
    }

    private void redirectToLogin(final HttpServletRequest request, final HttpServletResponse response) throws IOException
    {
        // The login URI is built to return to the requested URL; toASCIIString percent-encodes any
        // non-ASCII characters for the Location header.
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    private URI getUri(final HttpServletRequest request)
    {
        // The query string is appended so the export parameters survive the login round trip;
        // URI.create throws IllegalArgumentException for text that is not valid URI syntax, and
        // this call runs outside doGet's try block.
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null)
        {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }
}

/*
 * Drives both form controllers with hand-made fakes: an i18n resolver over a map, a user manager
 * whose only administrator is "admin", and a BandanaManager over a map. The tests check how
 * validation errors are keyed and worded, who may read and save a form, what reaches the store,
 * and which failures answer 500.
 */
package io.syratix.atlassian.sdk.auiforms.rest.entities.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import io.syratix.atlassian.sdk.auiforms.Form;
import io.syratix.atlassian.sdk.auiforms.FormService;
import io.syratix.atlassian.sdk.auiforms.annotation.AuthenticatedUser;
import io.syratix.atlassian.sdk.auiforms.rest.entities.response.ValidationFailureResponse;
import io.syratix.confluence.addons.awards.rest.pojo.Achievement;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.Test;

public class FormControllerTest {
    private static final String ERROR = "io.syratix.atlassian.sdk.auiforms.response.field.error.";
    private static final String EMPTY_NAME = "{\"name\":\"\",\"metaData\":{\"@class\":"
            + "\"io.syratix.confluence.addons.awards.rest.pojo.AchievementMetaData\",\"iconUrl\":\"http://img/a.png\"}}";

    /**
     * Both maps are instance fields, and JUnit creates a fresh instance per test. Each test
     * therefore starts with no texts and an empty store, while the controllers made within one
     * test share them.
     */
    private final Map<String, String> texts = new HashMap<>();
    private final Map<String, Object> bandana = new HashMap<>();

    /** A form that every logged-in user may use. */
    @AuthenticatedUser
    public static class NoteForm extends Form {
        public String note = "";

        public NoteForm() {
            // "note-form" is the key under which the store keeps this form, as the save test
            // shows.
            super("note-form");
        }
    }

    @Test
    public void aFieldErrorIsKeyedByTheSchemeNameOfTheFieldAndWordedByTheConstraintsTextOrElseItsMessage() {
        texts.put(ERROR + "NotEmpty", "Please fill in.");
        // At this point only the message key has a text. The lookup of ERROR + "Size" answers with
        // the key itself, so the error falls back to "Please fill in."
        Response byMessage = controller("admin").getFormValidation(Achievement.class.getName(), EMPTY_NAME);
        assertEquals(400, byMessage.getStatus());
        assertEquals(Map.of("name", "Please fill in."), ((ValidationFailureResponse) byMessage.getEntity()).getFieldErrors());

        texts.put(ERROR + "Size", "Too short.");
        Response byConstraint = controller("admin").getFormValidation(Achievement.class.getName(), EMPTY_NAME);
        assertEquals(Map.of("name", "Too short."), ((ValidationFailureResponse) byConstraint.getEntity()).getFieldErrors());
        // The two replacements run in this order: the name becomes "A" first, then the icon URL is
        // emptied. Reversing them would turn the empty URL into "A" as well.
        Response nested = controller("admin").getFormValidation(Achievement.class.getName(),
                EMPTY_NAME.replace("\"\"", "\"A\"").replace("http://img/a.png", ""));
        assertEquals(Map.of("metaData[iconUrl]", "Too short."), ((ValidationFailureResponse) nested.getEntity()).getFieldErrors());

        assertEquals(200, controller("admin").getFormValidation(Achievement.class.getName(), EMPTY_NAME.replace("\"\"", "\"A\"")).getStatus());
    }

    @Test
    public void anAnnotatedFormServesEveryLoggedInUserButBandanaStoresOnlyWhatAnAdminSaves() {
        String note = "{\"@class\":\"" + NoteForm.class.getName() + "\",\"note\":\"hello\"}";
        // DefaultFormController is given no store, so these saves leave the bandana map alone.
        // @AuthenticatedUser lets user1 in, while a request with no remote user gets 401.
        assertEquals(200, new DefaultFormController(i18n(), users("user1")).save(NoteForm.class.getName(), note).getStatus());
        assertEquals(401, new DefaultFormController(i18n(), users(null)).save(NoteForm.class.getName(), note).getStatus());
        assertEquals(401, controller("user1").getFormResponse(Achievement.class.getName()).getStatus());

        // The Bandana-backed save by a non-admin answers 500 and writes nothing. Only the admin's
        // save lands under "note-form", after which user1 can read it back.
        assertEquals(500, controller("user1").save(NoteForm.class.getName(), note).getStatus());
        assertTrue(bandana.isEmpty());
        assertEquals(200, controller("admin").save(NoteForm.class.getName(), note).getStatus());
        assertTrue(String.valueOf(bandana.get("note-form")).contains("\"note\":\"hello\""));
        assertTrue(String.valueOf(controller("user1").get(NoteForm.class.getName()).getEntity()).contains("\"note\":\"hello\""));
    }

    @Test
    public void unreadableContentOrAnUnknownFormAnswersWithAnError() {
        // Truncated JSON and an unknown class name answer 500 instead of throwing, and none of
        // these calls stores anything.
        assertEquals(500, controller("admin").save(NoteForm.class.getName(), "{\"note\":").getStatus());
        assertEquals(500, controller("admin").getFormValidation("no.such.Form", "{}").getStatus());
        assertEquals(500, controller("admin").getFormResponse("no.such.Form").getStatus());
        assertTrue(bandana.isEmpty());
    }

    /**
     * Builds a new controller and FormService on each call, over the one shared map. setValue
     * stores args[2] under args[1], and every other method reads args[1], which throws for any
     * call with fewer than two arguments.
     */
    private BandanaFormController controller(String user) {
        BandanaManager bandanaManager = fake(BandanaManager.class, (name, args) ->
                name.equals("setValue") ? bandana.put((String) args[1], args[2]) : bandana.get((String) args[1]));
        return new BandanaFormController(new FormService(bandanaManager, users(user)), i18n(), users(user));
    }

    /** Like SAL, a key without a text answers with the key itself. */
    private I18nResolver i18n() {
        // A key without a text comes back unchanged, and all three overloads use the same map.
        return new I18nResolver() {
            public String getText(String key) {
                return texts.getOrDefault(key, key);
            }

            public String getText(String key, Serializable... arguments) {
                return getText(key);
            }

            public String getText(Locale locale, String key) {
                return getText(key);
            }
        };
    }

    /** The remote user is the given name (null: anonymous); only "admin" is an administrator. */
    private static UserManager users(String remoteUser) {
        // All other methods answer null. A method with a primitive return type would throw
        // NullPointerException when the proxy unboxes that null. A null user key is never an
        // admin.
        return fake(UserManager.class, (name, args) -> switch (name) {
            case "getRemoteUserKey" -> remoteUser == null ? null : new UserKey(remoteUser);
            case "isSystemAdmin", "isAdmin" -> args[0] != null && "admin".equals(((UserKey) args[0]).getStringValue());
            default -> null;
        });
    }

    private interface Answer {
        Object answer(String method, Object[] args);
    }

    /**
     * Routes each call by method name alone, so overloads share one answer. args is null for calls
     * without arguments, and Object methods such as hashCode also arrive here.
     */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> answer.answer(method.getName(), args));
    }
}

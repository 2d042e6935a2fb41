/*
 * Serves the inherited form endpoints at its own path without any storage. Each read builds a
 * fresh, empty instance of the form class named by the id, and a save keeps nothing.
 */
package io.syratix.atlassian.sdk.auiforms.rest.entities.controller;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;

import io.syratix.atlassian.sdk.auiforms.Form;
import io.syratix.atlassian.sdk.auiforms.exceptions.FormException;

import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * A default controller extending the {@see FormController} controller
 * that returns new form instances and does not persist any form data.
 *
 */
@Path("/syratix-sdk/auiforms/default-controller")
@Produces("application/json")
public class DefaultFormController extends FormController {

    public DefaultFormController(@ComponentImport I18nResolver i18nResolver,
                                 @ComponentImport UserManager userManager) {
        super(i18nResolver, userManager);
    }

    @Override
    public Form getForm(String id) throws FormException {
        try {
            // Requires an accessible no-argument constructor. Any reflection failure, such as an
            // abstract class, is wrapped in a FormException.
            return getFormClass(id).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new FormException("Error getting form", e);
        }
    }

    @Override
    public Form saveForm(Form form) {
        // Returning null makes the inherited save handler serialize null, so a valid post answers
        // with the JSON literal null instead of form data.
        return null;
    }
}

/*
 * Serves the inherited form endpoints at its own path and hands loading and saving to the injected
 * FormService. The parent's two-argument constructor fixes no form class, so every id must be the
 * fully qualified name of a Form subclass. getFormClass resolves that name before any service
 * call.
 */
package io.syratix.atlassian.sdk.auiforms.rest.entities.controller;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;

import io.syratix.atlassian.sdk.auiforms.Form;
import io.syratix.atlassian.sdk.auiforms.FormService;
import io.syratix.atlassian.sdk.auiforms.exceptions.FormException;

import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * A controller extending the {@see FormController} controller
 * using the {@see FormService} to save and get form entries.
 *
 */
@Path("/syratix-sdk/auiforms/bandana-controller")
@Produces("application/json")
public class BandanaFormController extends FormController {

    private final FormService formService;

    public BandanaFormController(final FormService formService,
                                 @ComponentImport final I18nResolver i18nResolver,
                                 @ComponentImport final UserManager userManager) {
        super(i18nResolver, userManager);
        this.formService = formService;
    }

    @Override
    public Form getForm(String id) throws FormException {
        // The id is resolved to a class first. An unknown or non-Form name therefore fails as a
        // FormException before the service is reached.
        return formService.getForm(getFormClass(id));
    }

    @Override
    public Form saveForm(Form form) throws FormException {
        // The saved form returned by the service is what the inherited save handler serializes
        // back to the client.
        return formService.saveForm(form);
    }
}

package io.syratix.atlassian.sdk.auiforms.rest.entities.controller;

import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.syratix.atlassian.sdk.auiforms.Form;
import io.syratix.atlassian.sdk.auiforms.annotation.AuthenticatedUser;
import io.syratix.atlassian.sdk.auiforms.exceptions.FormException;
import io.syratix.atlassian.sdk.auiforms.rest.entities.EntityScheme;
import io.syratix.atlassian.sdk.auiforms.rest.entities.Scheme;
import io.syratix.atlassian.sdk.auiforms.rest.entities.SchemeFactory;
import io.syratix.atlassian.sdk.auiforms.rest.entities.response.FormResponse;
import io.syratix.atlassian.sdk.auiforms.rest.entities.response.ValidationFailureResponse;
import io.syratix.atlassian.sdk.auiforms.util.ValidatorFactory;
import io.syratix.atlassian.sdk.internal.rest.response.ErrorResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generic rest controller that generates scheme definitions of
 * form objects and handles form object retrieval and saving.
 *
 */
public abstract class FormController {

    /**
     * Default class logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FormController.class);

    /**
     * Default mapper to map string to an object.
     */
    protected static final ObjectMapper MAPPER = new ObjectMapper();

    protected I18nResolver i18nResolver;
    protected UserManager userManager;

    private final Validator validator;
    private final Class<? extends Form> formClass;

    public FormController(I18nResolver i18nResolver,
                         UserManager userManager) {
        this(i18nResolver, userManager, null);
    }

    public FormController(I18nResolver i18nResolver,
                          UserManager userManager,
                          Class<? extends Form> formClass) {
        this.i18nResolver = i18nResolver;
        this.userManager = userManager;
        this.validator = ValidatorFactory.getValidator(i18nResolver);
        this.formClass = formClass;
    }

    /**
     * Web method that returns the form data as a top level container class.
     *
     * @param id of the entity to retrieve
     * @return A response containing json data of the form entity and its data
     */
    @GET
    @Path("/form")
    public Response get(@QueryParam("id") String id) {
        try {
            // Check for authorization
            if (!isAuthorized(getFormClass(id))) {
                LOGGER.warn("User is not authorized to retrieve form identifier " + id);
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }

            Form form = getForm(id);

            // Return 404 if form may not be fetched
            if (form == null) {
                LOGGER.warn("Form with identifier " + id + " not exist");
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // Serialize the form data as a string
            String responseBody = MAPPER.writeValueAsString(form);
            return Response.ok(responseBody).build();
        } catch (Exception e) {
            LOGGER.error("Exception form with identifier " + id, e);
            return Response.serverError().build();
        }
    }

    @POST
    @Path("/form-validate")
    public Response getFormValidation(@FormParam("id") String id,
                                      @FormParam("content") String content) {
        try {
            Class<? extends Form> formClass = getFormClass(id);

            // Check for authorization
            if (!isAuthorized(formClass)) {
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }

            // Get form from json data
            Form form = getFormFromJson(formClass, content);

            // Validate form data
            Map<String, String> errors = validate(form);
            if (errors.size() > 0) {
                return new ValidationFailureResponse(errors).build();
            }

        } catch (FormException e) {
            LOGGER.error("Exception form with identifier " + id + " and content " + content, e);
            return new ErrorResponse().build();
        }

        return Response.ok(new FormResponse()).build();
    }

    /**
     * Returns form data as FormResponse (json serialized)
     *
     * @param id of the form
     * @return A response containing the form's field schemes and class
     */
    @GET
    @Path("/form-response")
    public Response getFormResponse(@QueryParam("id") String id) {

        try {

            Class<? extends Form> formClass = getFormClass(id);

            // Check for authorization
            if (!isAuthorized(formClass)) {
                LOGGER.warn("User is not authorized to retrieve form identifier " + id);
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }
            Form form = getForm(id);

            // Use a new instance if form may not be fetched
            if (form == null) {
                form = formClass.getDeclaredConstructor().newInstance();
            }

            FormResponse formResponse = new FormResponse();
            formResponse.setFields(getSchemeOfForm(form));
            formResponse.setFormClass(formClass);
            return Response.ok(formResponse).build();
        } catch (Exception e) {
            LOGGER.error("Exception form with identifier " + id, e);
            return new ErrorResponse().build();
        }
    }

    /**
     * Gets the scheme of a given class.
     *
     * Instantiates a new instance of the given type and passes it
     * to the scheme factory. This is used for RTE elements.
     *
     * @param className The fully qualified name of the fields class
     * @param i18nPrefix The fields class i18n prefix
     * @param namePrefix An optional name prefix for the fields name
     * @return Scheme of the given class
     */
    @GET
    @Path("/scheme")
    public Response getSchemaResponse(@QueryParam("className") String className,
                                      @QueryParam("i18nPrefix") String i18nPrefix,
                                      @QueryParam("namePrefix") String namePrefix) {
        try {
            // Get the class form class name string
            Class<?> schemeClass = Class.forName(className, false, FormController.class.getClassLoader());

            // Check if the field is an entity and create a new instance of in
            Object entity = null;
            if (SchemeFactory.isEntityType(schemeClass)) {
                entity = schemeClass.getDeclaredConstructor().newInstance();
            }

            return Response
                    .ok(getScheme(i18nPrefix, namePrefix, schemeClass, entity))
                    .build();

        } catch (ClassNotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        } catch (Exception e) {
            LOGGER.error("Exception while getting instance of " + className, e);
            return new ErrorResponse().build();
        }
    }

    /**
     * Gets the scheme of a given class.
     *
     * @param i18nPrefix The fields class i18n prefix
     * @param namePrefix An optional name prefix for the fields names
     * @param schemeClass The fields class to get the scheme of
     * @param entity The instanced class to use the possible values of
     * @return Scheme of the given class
     */
    public Scheme getScheme(String i18nPrefix, String namePrefix, Class<?> schemeClass, Object entity) {
        return SchemeFactory
                .getScheme(schemeClass, "", entity, i18nResolver, i18nPrefix, namePrefix);
    }

    /**
     * Gets the field schemes of the given form.
     *
     * @param form Form to get the schemes of
     * @return Schemes of the form's fields
     */
    public List<Scheme> getSchemeOfForm(Form form) {
        // Get the scheme of the form
        return SchemeFactory.getFormScheme(form, i18nResolver);
    }

    /**
     * Validates and persists the given form-data
     *
     * @param id of the form
     * @param content a string containing the json data.
     * @return Success result
     */
    @POST
    @Path("/form")
    @Consumes({ "application/json" })
    public Response saveJsonForm(@QueryParam("id") String id,
                         String content) {
        return save(id, content);
    }

    /**
     * Validates and persists the given form-data
     *
     * @param id of the form
     * @param content a string containing the json data.
     * @return Success result
     */
    @POST
    @Path("/form")
    @Consumes({"application/x-www-form-urlencoded"})
    public Response save(@FormParam("id") String id,
                         @FormParam("content") String content) {
        try {
            Class<? extends Form> formClass = getFormClass(id);

            // Check for authorization
            if (!isAuthorized(formClass)) {
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }

            // Get form from json data
            Form form = getFormFromJson(formClass, content);

            // Validate form data
            Map<String, String> errors = validate(form);
            if (errors.size() > 0) {
                return new ValidationFailureResponse(errors).build();
            }

            // Serialize and return the form data
            String responseBody = MAPPER.writeValueAsString(saveForm(form));
            return Response.ok(responseBody).build();
        } catch (Exception e) {
            LOGGER.error("Exception form with identifier " + id + " and content " + content, e);
            return new ErrorResponse().build();
        }
    }

    /**
     * Gets the form class by the given form id
     *
     * @param id Id of the form to get the class of
     * @return Form class
     */
    public Class<? extends Form> getFormClass(String id) throws FormException {
        if (formClass == null) {
            // Get the form class by the given id via reflection
            try {
                return Class.forName(id, false, FormController.class.getClassLoader()).asSubclass(Form.class);
            } catch (Exception e) {
                throw new FormException("Invalid form", e);
            }
        }
        return formClass;
    }

    /**
     * Method for retrieving the form with the given id
     *
     * @param id
     * @throws FormException
     */
    public abstract Form getForm(String id) throws FormException;

    /**
     * Method for saving a form
     *
     * @param form
     * @throws FormException
     */
    public abstract Form saveForm(Form form) throws FormException;

    /**
     * Internal method checking whether the User is logged in and has the
     * authority using the UserManager.
     *
     * @return True if user is logged in and the form allows authenticated users or the user is administrator
     */
    protected boolean isAuthorized(Class<? extends Form> formClass) {
        UserKey user = userManager.getRemoteUserKey();
        return (user != null) && (formClass.getAnnotation(AuthenticatedUser.class) != null || userManager.isSystemAdmin(user));
    }

    /**
     * Builds a form object by a given json string value using the JSON deserializer.
     *
     * @param formClass Form class to deserialize json string to
     * @param formData Json formatted string
     * @return New form object
     * @throws FormException Arises if deserialization failed
     */
    private Form getFormFromJson(Class<? extends Form> formClass, String formData) throws FormException {
        // Get an instance of the given class
        try {
            return MAPPER.readValue(formData, formClass);
        } catch (IOException e) {
            throw new FormException(e);
        }
    }

    /**
     * Validates the given form object using the validator.
     *
     * @see javax.validation.ConstraintViolation
     * @see FormController#addFieldError(Map, List, ConstraintViolation)
     *
     * @param form Form to validate
     * @return Validation errors map
     */
    private Map<String, String> validate(Form form) {

        Map<String, String> fieldErrors = new HashMap<>();

        try {

            // Validate the given form
            Set<ConstraintViolation<Form>> constraintViolations = validator.validate(form);

            // Record the error messages of all validation failures
            Iterator<ConstraintViolation<Form>> iterator = constraintViolations.iterator();
            List<Scheme> schemes = SchemeFactory.getFormScheme(form, i18nResolver);
            while (iterator.hasNext()) {
                addFieldError(fieldErrors, schemes, iterator.next());
            }

        } catch (NoClassDefFoundError e) {
            String buildNumber = GeneralUtil.getBuildNumber();
            if (Integer.parseInt(buildNumber) >= 8101) {
                throw e;
            } else {
                // Wrap validation to prevent NoClassDefFound error on older versions of confluence.
                LOGGER.warn("Please upgrade Confluence to > 7.x. Form validation is not fully implemented for older versions of Confluence: {}", e.getMessage());
            }
        }

        return fieldErrors;
    }

    /**
     * Adds the label of the field for which the constraint should be violated to given
     * fieldErrors map.
     *
     * Recoursively gets the sub class scheme of the form scheme in order to provide error
     * messages in line with field names.
     *
     * Labels may be changed using i18n resource bundle using key io.syratix.atlassian.sdk.auiforms.response.field.error.{name of the validation annotation}
     *
     *
     * @param fieldErrors
     * @param schemes
     * @param constraintViolation
     */
    private void addFieldError(Map<String, String> fieldErrors, List<Scheme> schemes, ConstraintViolation<Form> constraintViolation) {
        for (Scheme scheme : schemes) {
            String fieldName = scheme.getName();
            if (scheme instanceof EntityScheme && ((EntityScheme)scheme).getSchemes().size() > 0) {
                // If the scheme is a sub scheme traverse recursively
                addFieldError(fieldErrors, ((EntityScheme)scheme).getSchemes(), constraintViolation);
            } else if (fieldName.equals(constraintViolation.getPropertyPath().toString().replaceAll("\\.(\\w+)", "[$1]"))) {
                // The property path "metaData.iconUrl" names the scheme field "metaData[iconUrl]"
                // Add the error message keyed by the field's name
                // Get only the name of the annotation as key
                String errorKey = constraintViolation.getConstraintDescriptor().getAnnotation().annotationType().getSimpleName();
                // Try to get the custom message from i18n property bundle
                String customMessageKey = "io.syratix.atlassian.sdk.auiforms.response.field.error." + errorKey;
                String customMessage = i18nResolver.getText(customMessageKey);
                if (customMessage.equals(customMessageKey)) {
                    // This means there was no translation try to use the annotation's default message
                    customMessage = constraintViolation.getMessage();
                }

                fieldErrors.put(scheme.getName(), customMessage);
            }
        }
    }
}

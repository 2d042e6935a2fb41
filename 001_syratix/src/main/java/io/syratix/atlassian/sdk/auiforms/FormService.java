package io.syratix.atlassian.sdk.auiforms;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.syratix.atlassian.sdk.auiforms.exceptions.FormException;

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.collections4.map.LRUMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Form service
 * Take care of saving, retrieving and serialization of forms
 */
@Named
public class FormService implements DisposableBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(FormService.class);

	protected static final ObjectMapper MAPPER = new ObjectMapper();

	private final BandanaManager bandanaManager;

	private final BandanaContext context;

	private final UserManager userManager;

	private final Map<String, Form> formCache;

	/**
	 * Constructor for the service
	 *
	 * @param bandanaManager {@link BandanaManager}
	 * @param userManager    {@link UserManager}
	 */
	@Inject
	public FormService(@ComponentImport final BandanaManager bandanaManager,
			@ComponentImport final UserManager userManager) {
		super();
		this.context = ConfluenceBandanaContext.GLOBAL_CONTEXT;
		// Synchronized, as a get reorders the LRU map and requests share this service
		this.formCache = Collections.synchronizedMap(new LRUMap<>(Integer.getInteger("syratix-aui-forms-sdk-cache-size", 100)));
		this.bandanaManager = bandanaManager;
		this.userManager = userManager;
	}

	/**
	 * Save a form
	 *
	 * @param form {@link Form}
	 * @return the form if successful otherwise {@link FormException} will be thrown
	 * @throws FormException exception
	 */
	public Form saveForm(final Form form) throws FormException {
		return saveForm(form, false);
	}

	/**
	 * Save a form
	 * Will check if a user is authenticated and admin unless the save will be forced.
	 *
	 * @param form      {@link Form}
	 * @param forceSave should the save be forced without rights check
	 * @return the form if successful otherwise {@link FormException} will be thrown
	 * @throws FormException exception
	 */
	public Form saveForm(final Form form, final boolean forceSave) throws FormException {
		if (!forceSave) {
			UserKey userKey = userManager.getRemoteUserKey();
			if (userKey == null || !userManager.isSystemAdmin(userKey)) {
				throw new FormException("You are not allowed to do this.");
			}
		}

		try {
			bandanaManager.setValue(context, form.getKey(), MAPPER.writeValueAsString(form));
		} catch (JsonProcessingException ex) {
			throw new FormException("There was an error saving the form.", ex);
		}

		// Update cache
		formCache.put(form.getKey(), form);

		return form;
	}

	/**
	 * Returns a form
	 *
	 * @param formClass canonical classname
	 * @return form or exception
	 * @throws FormException exception
	 * 
	 */
	public Form getForm(final String formClass) throws FormException {
		return getForm(getFormClass(formClass));
	}

	@SuppressWarnings("unchecked")
	public Class<Form> getFormClass(final String formClass) throws FormException {
		try {
			return (Class<Form>) Class.forName(formClass, false, FormService.class.getClassLoader())
					.asSubclass(Form.class);
		} catch (Exception e) {
			throw new FormException("Invalid form", e);
		}
	}

	/**
	 * Returns a form
	 * If there is a saved scheme it will be used otherwise a new empty scheme is
	 * returned.
	 *
	 * @param formClass {@link Form}
	 * @param <T>       type of the {@link Form} to save
	 * @return form or exception
	 * @throws FormException exception
	 */
	@SuppressWarnings("unchecked")
	public <T extends Form> T getForm(final Class<T> formClass) throws FormException {
		try {
			String key = getKey(formClass);

			// First check the in memory cache if there is a form
			Form form = formCache.get(key);
			if (form != null) {
				return (T) form;
			}

			// If we have no form get it from bandana
			// However it may be out of date or be in an deprecated state
			// when the cached classes have changed
			Object possibleOldFormValue = bandanaManager.getValue(context, key);
			if (possibleOldFormValue != null) {
				if (possibleOldFormValue instanceof String) {
					// In case we got a stored string try to deserialize it.
					form = MAPPER.readValue((String) possibleOldFormValue, Form.class);
				} else {
					try {
						// Otherwise try to cast it.
						form = (Form) possibleOldFormValue;

						// As the classes have changed overwrite the object in bandana
						// by enforcing a save
						saveForm(form, true);
					} catch (ClassCastException cce) {
						// Some caches have not been resetted and classloaders don't match
						// it is now necessary to reset all caches. The fastest way is to
						// restart Confluence once after deploying a new version of the app.

						LOGGER.error("Please restart Confluence to clear classloader caches. Thank you.");
						throw new FormException("Please restart Confluence to clear classloader caches. Thank you.");
					}
				}
			}

			if (form == null) {
				// As there is no saved scheme just create an empty one.
				form = formClass.getDeclaredConstructor().newInstance();
			}

			// It's saved scheme has been fetched. Cache it.
			formCache.put(key, form);

			return (T) form;

		} catch (FormException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new FormException("Error getting form", ex);
		}

	}

	private <T extends Form> String getKey(final Class<T> formClass) throws Exception {
		Form form = formClass.getDeclaredConstructor().newInstance();
		if (!form.getKey().isEmpty()) {
			return form.getKey();
		} else {
			throw new FormException("Key is missing");
		}
	}

	@Override
	public void destroy() throws Exception {
		formCache.clear();
	}

}

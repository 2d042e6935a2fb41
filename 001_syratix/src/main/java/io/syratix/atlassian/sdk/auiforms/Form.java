package io.syratix.atlassian.sdk.auiforms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Base class for a form
 * Example
 * <pre>
 * public class DemoForm extends Form {
 *     static final String KEY = "my-unique-form-key";
 *
 *     public DemoForm() {
 *          super(KEY);
 *     }
 * }
 * </pre>
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@class")
public abstract class Form implements Serializable {

	private static final long serialVersionUID = -2052046044076806037L;

	private final String key;

	/**
	 * Constructor that sets up the Form with a key
	 *
	 * @param key a unique {@link String} key
	 */
	protected Form(final String key) {
		super();
		this.key = key;
	}

	/**
	 * Returns the unique identifier of the form
	 *
	 * @return key
	 */
	@JsonIgnore
	public String getKey() {
		return key;
	}

}

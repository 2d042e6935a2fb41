package io.syratix.atlassian.sdk.auiforms.rest.entities;

import com.atlassian.sal.api.message.I18nResolver;

import io.syratix.atlassian.sdk.auiforms.Form;
import io.syratix.atlassian.sdk.auiforms.annotation.RepeatableSchemeConfig;
import io.syratix.atlassian.sdk.auiforms.annotation.SchemeConfig;
import io.syratix.atlassian.sdk.auiforms.rest.entities.filters.AutocompleteFieldSchemeFilter;
import io.syratix.atlassian.sdk.auiforms.rest.entities.filters.BooleanFieldSchemeFilter;
import io.syratix.atlassian.sdk.auiforms.rest.entities.filters.EnumFieldSchemeFilter;
import io.syratix.atlassian.sdk.auiforms.rest.entities.filters.FieldSchemeFilter;
import io.syratix.atlassian.sdk.auiforms.rest.entities.filters.StringArrayFieldSchemeFilter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory to create {@link Scheme}s or {@link java.util.List} of {@link Scheme}s from a
 * given {@link Class}.
 */
public class SchemeFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(SchemeFactory.class);

	private static final Map<String, SchemeConfig.Variant> FIELD_TYPE_VARIANTS = new HashMap<String, SchemeConfig.Variant>() {
		{
			put("boolean", SchemeConfig.Variant.CHECKBOX);
			put(Boolean.class.getName(), SchemeConfig.Variant.CHECKBOX);
		}
	};

	private static final Set<Class<?>> FIELD_TYPES = new HashSet<Class<?>>() {
		{
			add(Boolean.class);
			add(Character.class);
			add(Byte.class);
			add(Short.class);
			add(Integer.class);
			add(Long.class);
			add(Float.class);
			add(Double.class);
			add(Void.class);
			add(String.class);
		}
	};

	private static final Set<Class<?>> REPEATABLE_TYPES = new HashSet<Class<?>>() {
		{
			add(List.class);
			add(Set.class);
			add(Queue.class);
			add(Collection.class);
			add(Iterable.class);
		}
	};

	private static final FieldSchemeFilter[] FILTERS = {
			new BooleanFieldSchemeFilter(), new StringArrayFieldSchemeFilter(), new EnumFieldSchemeFilter(),
			new AutocompleteFieldSchemeFilter() };

	private SchemeFactory() {
		// Utility class
	}

	public static List<Scheme> getFormScheme(final Form form, final I18nResolver i18nResolver) {
		LOGGER.debug("Processing fields for form: {} ({})", form.getClass(), form.getKey());
		return getFormScheme(form.getClass(), form, i18nResolver, form.getKey(), "");
	}

	/**
	 * Return an {@link List} of all available {@link Scheme}s of the given {@link Class}
	 *
	 * @param clazz        {@link Class} to parse
	 * @param entity       {@link Object} with optional values
	 * @param i18nResolver the {@link I18nResolver}
	 * @param i18nPrefix   the prefix of the i18n properties key
	 * @param namePrefix   the prefix of the field names
	 * @return an {@link List} of all {@link Scheme}s of the given {@link Class}
	 */
	public static List<Scheme> getFormScheme(final Class<?> clazz, final Object entity, final I18nResolver i18nResolver,
			final String i18nPrefix, final String namePrefix) {
		List<Scheme> fields = new ArrayList<>();

		Field[] allFields = FieldUtils.getFieldsWithAnnotation(clazz, SchemeConfig.class);

		if (allFields.length > 0) {
			for (Field field : allFields) {
				// A field whose scheme could not be built is left out
				Scheme scheme = getSchemeOfField(field, entity, i18nResolver, i18nPrefix, namePrefix);
				if (scheme != null) {
					fields.add(scheme);
				}
			}

			fields.sort(Comparator.comparingInt(Scheme::getOrder));
		}

		return fields;
	}

	public static Scheme getScheme(final Class<?> clazz, final String name, final Object entity,
			final I18nResolver i18nResolver, final String i18nPrefix, final String namePrefix) {
		return buildDescription(clazz, name, i18nResolver, i18nPrefix, namePrefix, entity);
	}

	private static Scheme getSchemeOfField(final Field field, final Object entity, final I18nResolver i18nResolver,
			final String i18nPrefix, final String namePrefix) {
		Scheme scheme = null;
		boolean accessible = field.isAccessible();
		field.setAccessible(true);
		try {

			scheme = buildDescription(field.getType(), field.getName(), i18nResolver, i18nPrefix, namePrefix,
					getFieldObject(field, entity));

			SchemeConfig fieldConfiguration = field.getAnnotation(SchemeConfig.class);

			scheme.setReadonly(fieldConfiguration.readonly());

			for (Annotation annotation : field.getAnnotations()) {
				switch (annotation.annotationType().getSimpleName()) {
				case "NotEmpty":
				case "NotNull":
					scheme.setRequired(true);
					break;
				default:
					break;
				}
			}

			scheme.setOrder(fieldConfiguration.order());

			scheme.setFieldCSSClasses(fieldConfiguration.width().getCSSClass());

			if (scheme instanceof RepeatableScheme) {
				// all possible sub scheme classes for the repeatable type

				RepeatableSchemeConfig repeatableScheme = field.getAnnotation(RepeatableSchemeConfig.class);
				List<FieldOptionScheme> repeatableClasses = new ArrayList<>();

				if (repeatableScheme != null) {
					Class[] repeatableSchemeClasses = repeatableScheme.classes();
					if (repeatableSchemeClasses != null && repeatableSchemeClasses.length != 0) {
						String fieldName = scheme.getName();

						Arrays.stream(repeatableSchemeClasses)
								.forEach(repeatableSchemeClass -> repeatableClasses.add(new FieldOptionScheme(
										i18nResolver.getText(i18nPrefix + ".fields." + fieldName + ".option."
												+ repeatableSchemeClass.getSimpleName() + ".label"),
										repeatableSchemeClass.getName())));

					} else {
						repeatableClasses.add(new FieldOptionScheme(i18nResolver
								.getText(i18nPrefix + ".fields." + scheme.getName() + ".option."
										+ String.class.getSimpleName() + ".label"),
								String.class.getName()));
					}
				}

				((RepeatableScheme) scheme).setRepeatableClasses(repeatableClasses);
				((RepeatableScheme) scheme).setI18nPrefix(i18nPrefix);

				return scheme;
			} else if (scheme instanceof FieldScheme) {
				overwriteFieldSchemeVariant((FieldScheme) scheme, fieldConfiguration);
				// Fill possible combobox options
				for (FieldSchemeFilter filter : FILTERS) {
					filter.filter((FieldScheme) scheme, field, entity, i18nResolver, i18nPrefix);
				}
			}

		} catch (Exception ex) {
			// Log the problem and return what has been built so far
			LOGGER.error(ex.getMessage(), ex);
		} finally {
			// Reset access
			field.setAccessible(accessible);
		}
		return scheme;
	}

	public static Object getFieldObject(final Field field, final Object entity) {
		boolean accessible = field.isAccessible();
		Object fieldEntity = null;
		// skip the extraction of the data when no entity has been given.
		if (entity != null) {
			field.setAccessible(true);
			try {
				fieldEntity = field.get(entity);
			} catch (Exception ex) {
				// Skip accessing this field as it may cause problems
				LOGGER.error(ex.getMessage(), ex);
			} finally {
				// Reset access
				field.setAccessible(accessible);
			}
		}

		return fieldEntity;
	}

	private static Scheme buildDescription(final Class<?> type, String fieldName, final I18nResolver i18nResolver,
			final String i18nPrefix, String namePrefix, final Object entity) {

		String name;
		Scheme scheme;

		if (namePrefix != null && !namePrefix.isEmpty() && !namePrefix.endsWith("]") && !namePrefix.endsWith(".")) {
			namePrefix += "[";
		}

		if (fieldName != null && !fieldName.isEmpty() && !namePrefix.isEmpty() && namePrefix.endsWith("[")) {
			fieldName += "]";
		}

		if (fieldName != null && !fieldName.isEmpty() && !namePrefix.isEmpty() && namePrefix.endsWith("[]")) {
			fieldName = "[" + fieldName + "]";
		}

		if (type.isArray()) {
			fieldName += "[]";
		}

		name = namePrefix + fieldName;
		String label = i18nResolver.getText(i18nPrefix + ".fields." + name + ".label");
		String desc = i18nResolver.getText(i18nPrefix + ".fields." + name + ".description");

		if (isRepeatableType(type)) {
			// It is a collection (i.e. List<> or Set<>)
			scheme = new RepeatableScheme(name, label, desc);

			if (entity != null) {
				// When there is data to fill; loop over it
				Collection<?> collection = (Collection<?>) entity;

				if (!collection.isEmpty()) {
					for (Object item : collection) {
						((RepeatableScheme) scheme).addScheme(buildDescription(item.getClass(),
								namePrefix + fieldName + "[]", i18nResolver, i18nPrefix, "", item));
					}
				}
			}

		} else if (isEntityType(type)) {
			// It is another entity class
			scheme = new EntityScheme(name, label, desc);
			((EntityScheme) scheme).setEntityClass(type);
			((EntityScheme) scheme)
					.setSchemes(getFormScheme(type, entity, i18nResolver, i18nPrefix, namePrefix + fieldName));
		} else {
			// Finally it is a field

			scheme = new FieldScheme(name, label, desc);

			String fieldType = type.getName();

			if (type.isArray()) {
				if (type.getComponentType() != null) {
					fieldType = type.getComponentType().getName();
				}
			}

			if (FIELD_TYPE_VARIANTS.containsKey(fieldType)) {
				((FieldScheme) scheme).setVariant(FIELD_TYPE_VARIANTS.get(fieldType).name().toLowerCase());
			}

			if (entity != null) {
				// As there is data: parse it.
				((FieldScheme) scheme).setValue(entity);
			}
		}

		return scheme;
	}

	public static boolean isEntityType(Class<?> type) {
		return !type.isPrimitive() && !FIELD_TYPES.contains(type) && !type.isEnum() && !(type.isArray() && !isEntityType(type.getComponentType()));
	}

	/**
	 * Test if a {@link Class} implements one of the following interfaces:
	 * <ul>
	 * <li>{@link java.util.List}</li>
	 * <li>{@link java.util.Set}</li>
	 * <li>{@link java.util.Queue}</li>
	 * <li>{@link java.util.Collection}</li>
	 * <li>{@link java.lang.Iterable}</li>
	 * </ul>
	 *
	 * @param type {@link Class} to be tested
	 * @return if the {@link Class} implements one
	 */
	public static boolean isRepeatableType(final Class<?> type) {
		return REPEATABLE_TYPES.stream().anyMatch(repeatableType -> repeatableType.isAssignableFrom(type));
	}

	private static void overwriteFieldSchemeVariant(final FieldScheme fieldScheme, final SchemeConfig scheme) {
		switch (scheme.variant()) {
		case RADIO:
			fieldScheme.setVariant(SchemeConfig.Variant.RADIO.name().toLowerCase());
			break;
		case CHECKBOX:
		case PASSWORD:
		case TIME:
		case HIDDEN:
		case SELECT:
		case TEXTAREA:
			fieldScheme.setVariant(scheme.variant().name().toLowerCase());
			break;
		case TEXT:
		case TYPE:
		default:
			break;
		}
	}
}

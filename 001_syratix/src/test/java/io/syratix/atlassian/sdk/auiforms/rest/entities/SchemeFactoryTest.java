package io.syratix.atlassian.sdk.auiforms.rest.entities;

import static org.junit.Assert.assertEquals;

import com.atlassian.sal.api.message.I18nResolver;

import io.syratix.confluence.addons.awards.forms.GeneralConfiguration;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.Test;

public class SchemeFactoryTest {

    /** Answers every key with "t:" + key, so the test sees which key was built. */
    static final I18nResolver KEYS = new I18nResolver() {
        public String getText(String key) { return "t:" + key; }
        public String getText(String key, Serializable... arguments) { return "t:" + key; }
        public String getText(Locale locale, String key) { return "t:" + key; }
    };

    @Test
    public void formSchemeTurnsBooleansIntoCheckboxesAndEnumsIntoRadiosWithTranslatedOptions() {
        GeneralConfiguration form = new GeneralConfiguration();
        form.setUnit("Stars");

        Map<String, Scheme> byName = SchemeFactory.getFormScheme(form, KEYS).stream()
                .collect(Collectors.toMap(Scheme::getName, Function.identity()));

        String prefix = GeneralConfiguration.class.getName() + ".fields.";
        FieldScheme unit = (FieldScheme) byName.get("unit");
        assertEquals("Stars", unit.getValue());
        assertEquals("t:" + prefix + "unit.label", unit.getLabel());

        assertEquals("checkbox", ((FieldScheme) byName.get("hideOverview")).getVariant());

        FieldScheme participation = (FieldScheme) byName.get("participation");
        assertEquals("radio", participation.getVariant());
        @SuppressWarnings("unchecked")
        List<FieldOptionScheme> options = (List<FieldOptionScheme>) participation.getFieldParameters().get("options");
        assertEquals(List.of("ALL", "CUSTOM"), options.stream().map(FieldOptionScheme::getValue).collect(Collectors.toList()));
        assertEquals("t:" + prefix + "participation.option.ALL.label", options.get(0).getLabel());
    }
}

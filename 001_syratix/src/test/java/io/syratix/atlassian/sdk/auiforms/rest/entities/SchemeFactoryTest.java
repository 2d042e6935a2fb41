/*
 * Checks how SchemeFactory turns a form object into a list of schemes: the variant each Java type
 * gets, how nested entities and list items are named, which fields are marked required, and that
 * one failing field does not take down the rest. Each test collects the result into a map keyed by
 * scheme name and inspects single entries.
 */
package io.syratix.atlassian.sdk.auiforms.rest.entities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.sal.api.message.I18nResolver;

import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.forms.GeneralConfiguration;
import io.syratix.confluence.addons.awards.rest.pojo.Achievement;
import io.syratix.confluence.addons.awards.rest.pojo.Processor;
import io.syratix.confluence.addons.awards.rest.pojo.ProcessorMetaData;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.AttachmentEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.PageEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.output.PointOutput;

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

        // Collectors.toMap throws IllegalStateException when two schemes share a name, so this
        // line also asserts that the top-level names are unique.
        Map<String, Scheme> byName = SchemeFactory.getFormScheme(form, KEYS).stream()
                .collect(Collectors.toMap(Scheme::getName, Function.identity()));

        // Label keys take the form form-class-name + ".fields." + field name + suffix, and KEYS
        // echoes each key back with "t:" in front.
        String prefix = GeneralConfiguration.class.getName() + ".fields.";
        FieldScheme unit = (FieldScheme) byName.get("unit");
        assertEquals("Stars", unit.getValue());
        assertEquals("t:" + prefix + "unit.label", unit.getLabel());

        // A boolean field gets the checkbox variant.
        assertEquals("checkbox", ((FieldScheme) byName.get("hideOverview")).getVariant());

        FieldScheme participation = (FieldScheme) byName.get("participation");
        // An enum field becomes radio buttons. Its options sit in fieldParameters under "options",
        // one per constant in declaration order, each with the constant name as value and prefix +
        // "participation.option.NAME.label" as label key.
        assertEquals("radio", participation.getVariant());
        @SuppressWarnings("unchecked")
        List<FieldOptionScheme> options = (List<FieldOptionScheme>) participation.getFieldParameters().get("options");
        assertEquals(List.of("ALL", "CUSTOM"), options.stream().map(FieldOptionScheme::getValue).collect(Collectors.toList()));
        assertEquals("t:" + prefix + "participation.option.ALL.label", options.get(0).getLabel());
    }

    @Test
    public void nestedEntitiesAndRepeatedItemsNameTheirFieldsInBracketsAndOfferTheItemClasses() {
        // One PageEventInput choosing PAGE_CREATED and one PointOutput worth 10 points give each
        // list exactly one item to describe.
        PageEventInput input = new PageEventInput();
        input.setEvents(new AwardsEvent[]{AwardsEvent.PAGE_CREATED});
        PointOutput output = new PointOutput();
        output.setPoints(10);
        Processor processor = new Processor();
        processor.getMetaData().getInputs().add(input);
        processor.getMetaData().getOutputs().add(output);

        // Fields of a nested object are named parent[child], so "inputs" inside "metaData" becomes
        // "metaData[inputs]".
        EntityScheme metaData = (EntityScheme) byName(SchemeFactory.getFormScheme(processor, KEYS)).get("metaData");
        assertEquals(ProcessorMetaData.class, metaData.getEntityClass());
        Map<String, Scheme> lists = byName(metaData.getSchemes());
        RepeatableScheme inputs = (RepeatableScheme) lists.get("metaData[inputs]");
        // The list keeps the outer form's class name as its i18n prefix. The option label key is
        // therefore built from Processor, not ProcessorMetaData, followed by the bracketed field
        // name and the simple class name.
        assertEquals(Processor.class.getName(), inputs.getI18nPrefix());
        FieldOptionScheme firstClass = inputs.getRepeatableClasses().get(0);
        assertEquals(AttachmentEventInput.class.getName(), firstClass.getValue());
        assertEquals("t:" + Processor.class.getName() + ".fields.metaData[inputs].option.AttachmentEventInput.label", firstClass.getLabel());

        // Each list item is named with an empty bracket pair, "metaData[inputs][]", and its scheme
        // takes the item's runtime class, PageEventInput, rather than the declared type Input.
        EntityScheme item = (EntityScheme) inputs.getSchemes().get(0);
        assertEquals("metaData[inputs][]", item.getName());
        assertEquals(PageEventInput.class, item.getEntityClass());
        // Taking the first child assumes events is the first scheme built for PageEventInput. An
        // array field gains a trailing "[]", is drawn as checkboxes with data-multiple set to an
        // empty string, and lists every AwardsEvent constant, not only the page events.
        FieldScheme events = (FieldScheme) item.getSchemes().get(0);
        assertEquals("metaData[inputs][][events][]", events.getName());
        assertEquals("checkbox", events.getVariant());
        assertArrayEquals(new AwardsEvent[]{AwardsEvent.PAGE_CREATED}, (AwardsEvent[]) events.getValue());
        assertEquals(Map.of("multiple", ""), events.getFieldDataAttributes());
        assertEquals(AwardsEvent.values().length, ((List<?>) events.getFieldParameters().get("options")).size());

        // The output list follows the same path: list, item, first field. The value 10 must come
        // back as an Integer, because assertEquals(Object, Object) is the overload chosen here.
        FieldScheme points = (FieldScheme) ((EntityScheme) ((RepeatableScheme) lists.get("metaData[outputs]")).getSchemes().get(0)).getSchemes().get(0);
        assertEquals("metaData[outputs][][points]", points.getName());
        assertEquals(10, points.getValue());
    }

    @Test
    public void constraintsAndSchemeConfigMakeFieldsRequiredHiddenOrWide() {
        // A default Achievement is enough, since every assertion here concerns required flags,
        // variants and CSS classes rather than values.
        Map<String, Scheme> fields = byName(SchemeFactory.getFormScheme(new Achievement(), KEYS));
        assertTrue(fields.get("name").isRequired());
        assertFalse(fields.get("description").isRequired());
        assertEquals("hidden", ((FieldScheme) fields.get("uuid")).getVariant());
        assertEquals("textarea", ((FieldScheme) fields.get("description")).getVariant());

        Scheme iconUrl = byName(((EntityScheme) fields.get("metaData")).getSchemes()).get("metaData[iconUrl]");
        assertTrue(iconUrl.isRequired());
        // The class string must be exactly "long-field". Appending to the initial empty string
        // with a separator would give " long-field"; FieldScheme.addFieldCSSClasses avoids that by
        // replacing an empty value.
        assertEquals("long-field", iconUrl.getFieldCSSClasses());
    }

    @Test
    public void aFieldWhoseSchemeCannotBeBuiltIsLeftOutAndTheOthersStay() {
        Processor processor = new Processor();
        processor.setName("Broken");
        // A null list element makes building the inputs scheme fail. The assertions show that only
        // that list is dropped, while "name" keeps its value and the outputs list is still built.
        processor.getMetaData().getInputs().add(null);

        Map<String, Scheme> fields = byName(SchemeFactory.getFormScheme(processor, KEYS));
        assertEquals("Broken", ((FieldScheme) fields.get("name")).getValue());
        Map<String, Scheme> lists = byName(((EntityScheme) fields.get("metaData")).getSchemes());
        assertFalse(lists.containsKey("metaData[inputs]"));
        assertTrue(lists.containsKey("metaData[outputs]"));
    }

    /**
     * Duplicate names make toMap throw IllegalStateException, which fails the test instead of
     * silently hiding a scheme.
     */
    private static Map<String, Scheme> byName(List<Scheme> schemes) {
        return schemes.stream().collect(Collectors.toMap(Scheme::getName, Function.identity()));
    }
}

package io.syratix.atlassian.sdk.auiforms.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Add some config options to fields like the order, width or variant.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SchemeConfig {

    enum Width {
        STANDARD(""),
        SHORT("short-field"),
        MEDIUM("medium-field"),
        MEDIUM_LONG("medium-long-field"),
        LONG("long-field"),
        FULL("full-width-field");

        private String cssClass;

        Width(String cssClass){
            this.cssClass = cssClass;
        }

        public String getCSSClass(){
            return cssClass;
        }
    }

    enum Variant {
        TYPE,
        RADIO,
        CHECKBOX,
        HIDDEN,
        PASSWORD,
        TIME,
        TEXT,
        SELECT,
        TEXTAREA
    }

    /**
     * Set the order of the field in the form.
     * <p>Fields are sorted ascending by this number, so lower numbers appear first.</p>
     *
     * @return order
     */
    int order() default 100;

    /**
     * Is this field required
     *
     * @return true if required or false
     */
    boolean required() default false;

    /**
     * Is this field not editable
     * <p>Usefull for id fields</p>
     *
     * @return true if it is readonly or false
     */
    boolean readonly() default false;

    /**
     * The width of the field
     *
     * @return one of the predefined {@link Width}s
     */
    Width width() default Width.STANDARD;


    /**
     * The variant of the field
     * <p>
     *     {@link Variant#TYPE} will choose the field type of the declared java field
     * </p>
     * @return one of the predefined {@link Variant}s
     */

    Variant variant() default Variant.TYPE;

}

/*
 * Common base for output types; Jackson writes the concrete class name into an "@class" property,
 * uses it to pick the subclass when reading, and ignores unknown properties.
 */
package io.syratix.confluence.addons.awards.rest.pojo.output;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@class")
public abstract class Output {

}

/*
 * Value object pairing an object's XML content with its object type, identifier, recipe status,
 * backup XML and a set of icfProperties names. Two instances are equal when all six fields match,
 * using Objects.equals for the reference fields and == for the two enum fields. hashCode hashes
 * the same six fields, so it stays consistent with equals.
 */
package com.torneno.objecttemplates;

import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

public class TemplateObjectXml {
  private final String xmlContent;
  private final TemplateRecipe.ObjectType objectType;
  /**
   * Typed as Serializable, so any serializable identifier fits; equality then relies on that
   * identifier's own equals.
   */
  private final Serializable uuid;
  private final RecipeObject.ObjectStatus objectStatus;
  private final String backupXml;
  /**
   * The set is stored as passed in, so changes made through the caller's reference show up here
   * and change equals and hashCode.
   */
  private final Set<String> icfProperties;

  public TemplateObjectXml(String xmlContent, TemplateRecipe.ObjectType objectType, Serializable uuid, RecipeObject.ObjectStatus objectStatus, String backupXml, Set<String> icfProperties) {
    this.xmlContent = xmlContent;
    this.objectType = objectType;
    this.uuid = uuid;
    this.objectStatus = objectStatus;
    this.backupXml = backupXml;
    this.icfProperties = icfProperties;
  }

  public String getXmlContent() {
    return xmlContent;
  }

  public TemplateRecipe.ObjectType getObjectType() {
    return objectType;
  }

  public Serializable getUuid() {
    return uuid;
  }

  public RecipeObject.ObjectStatus getObjectStatus() {
    return objectStatus;
  }

  public String getBackupXml() {
    return backupXml;
  }

  public Set<String> getIcfProperties() {
    return icfProperties;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The exact-class check means an instance never equals an instance of a subclass.
    if (o == null || getClass() != o.getClass()) return false;

    TemplateObjectXml that = (TemplateObjectXml) o;

    return Objects.equals(xmlContent, that.xmlContent) &&
            objectType == that.objectType &&
            Objects.equals(uuid, that.uuid) &&
            objectStatus == that.objectStatus &&
            Objects.equals(backupXml, that.backupXml) &&
            Objects.equals(icfProperties, that.icfProperties);
  }

  @Override
  public int hashCode() {
    return Objects.hash(xmlContent, objectType, uuid, objectStatus, backupXml, icfProperties);
  }

  @Override
  public String toString() {
    // The full XML content and backup XML are included, so the text grows with the size of both
    // documents.
    return "TemplateObjectXml{" +
            "xmlContent='" + xmlContent + '\'' +
            ", objectType=" + objectType +
            ", uuid='" + uuid + '\'' +
            ", objectStatus='" + objectStatus + '\'' +
            ", backupXml='" + backupXml + '\'' +
            ", icfProperties=" + icfProperties +
            '}';
  }
}

/*
 * Wraps one design object's metadata map and, at construction, reads its identity and placement
 * from that map. Datatypes are identified by a QName built from their namespace and name, and
 * every other type by its uuid string. The constructor also reads the template object id, an index
 * that defaults to 0 and a status that defaults to NEW. Any DesignObjectTemplateException raised
 * while reading a field escapes the constructor, so no instance is built from such a map.
 */
package com.torneno.objecttemplates.recipe.metadata;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;

import java.io.Serializable;
import java.util.Map;

import javax.xml.namespace.QName;

public class TemplateDesignObject {

  public static final String NAMESPACE_KEY = "namespace";
  private static final String OBJECT_ID_KEY = "templateObjectId";
  public static final String OBJECT_INDEX_KEY = "objectIndex";

  private final TemplateRecipe.ObjectType objectType;
  private final Map<String, Object> metadata;
  private final Serializable ixId;
  private final String templateObjectId;
  private final int objectIndex;
  private final RecipeObject.ObjectStatus objectStatus;

  public TemplateDesignObject(TemplateRecipe.ObjectType objectType,
      Map<String, Object> metadata) throws DesignObjectTemplateException {
    this.objectType = objectType;
    this.metadata = metadata;
    // ixId is typed Serializable so it can hold either a QName or a String; a caller casting it
    // needs the object type to know which one it holds.
    this.ixId = objectType == TemplateRecipe.ObjectType.DATATYPE
        ? resolveDatatypeIxId(metadata)
        : resolveUuid(metadata);
    this.templateObjectId = TemplateRecipe.resolveStringField(metadata, OBJECT_ID_KEY, true);
    this.objectIndex = TemplateRecipe.resolveIntField(metadata, OBJECT_INDEX_KEY, 0);
    this.objectStatus = TemplateRecipe.resolveObjectStatusField(metadata,
        "objectStatus", RecipeObject.ObjectStatus.NEW);
  }

  public TemplateRecipe.ObjectType getObjectType() {
    return objectType;
  }

  public Map<String, Object> getMetadata() {
    return metadata;
  }

  public Serializable getIxId() {
    return ixId;
  }

  public String getTemplateObjectId() {
    return templateObjectId;
  }

  public int getObjectIndex() {
    return objectIndex;
  }

  public RecipeObject.ObjectStatus getObjectStatus() {
    return objectStatus;
  }

  // utils

  public static Serializable resolveDatatypeIxId(Map<String, Object> metadata) throws DesignObjectTemplateException {
    String datatypeName = TemplateRecipe.resolveStringField(metadata,
        "name", true);
    String datatypeNamespace = TemplateRecipe.resolveStringField(metadata,
        NAMESPACE_KEY, true);
    // QName takes the namespace first and the local name second, so the datatype name becomes the
    // local part.
    return new QName(datatypeNamespace, datatypeName);
  }

  public static String resolveUuid(Map<String, Object> metadata) throws DesignObjectTemplateException {
    return TemplateRecipe.resolveStringField(metadata,
        "uuid", true);
  }
}

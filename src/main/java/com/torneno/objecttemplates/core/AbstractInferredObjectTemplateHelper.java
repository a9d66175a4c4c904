package com.torneno.objecttemplates.core;

import com.torneno.common.query.Criteria;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.objecttemplates.IdAndUuid;

import freemarker.ext.dom.NodeModel;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base for helpers that reuse an existing object found by inference and otherwise fall back to
 * proposing a new one.
 */
@Deprecated
public abstract class AbstractInferredObjectTemplateHelper<T> implements ObjectTemplateMetadataHelper<T> {

  @Override
  public RecipeObjectMap.RecipeObjectEntry getInitialRecipe(ActionContext infoMetadata,
      Map<Long, List<Map<ObjectPropertyName, Object>>> existingObjectsMetadata,
      Map<String, IdAndUuid> suggestedObjects,
      RecipeObjectMap recipeMap) {
    // A null result means nothing matched. The entry then describes a new object that is marked
    // replaceable (the literal true).
    InferredObject inferredObject = getInferredObject(infoMetadata, existingObjectsMetadata, suggestedObjects);

    RecipeObjectMap.RecipeObjectEntry recipe;
    if (null ==  inferredObject) {
      recipe = RecipeObjectMap.RecipeObjectEntry.newObject(
          getObjectType(),
          getRecipeObjectId(),
          generateObjectName(infoMetadata),
          true);
    } else {
      // A match reuses the inferred object's uuid and id but still takes the generated name.
      recipe = RecipeObjectMap.RecipeObjectEntry.existingObject(
          getObjectType(),
          getRecipeObjectId(),
          inferredObject.getUuid(),
          inferredObject.getId(),
          generateObjectName(infoMetadata));
    }
    // Extra properties are added after the new-or-existing choice, so both kinds of entry get
    // them. By default none are added.
    getAdditionalProperties(infoMetadata, existingObjectsMetadata, recipeMap)
        .forEach(prop -> recipe.addAdditionalProperty(prop.getKey(), prop.getValue()));
    return recipe;
  }

  /**
   * Allows you to provide properties of the entry that summarize its identity for use in the UI.
   * 
   * @param infoMetadata
   * @param existingObjectsMetadata
   * @param recipeMap
   * @return a collection of name-value pairs to be added to this entry
   */
  protected Collection<Map.Entry<String, Object>> getAdditionalProperties(
      ActionContext infoMetadata,
      Map<Long, List<Map<ObjectPropertyName, Object>>> existingObjectsMetadata,
      RecipeObjectMap recipeMap) {
    return Collections.emptyList();
  }

  /**
   * This method is used to create an inference query to pick the desired entity type
   * from <b>existingObjectMetadata</b>
   * 
   * @param infoMetadata provide metadata of the current action
   * @param suggestedObjects suggested mapping of object uuid provided by user
   * @return inference query
   */
  public abstract Criteria getInferenceQuery(ActionContext infoMetadata, Map<String, IdAndUuid> suggestedObjects);

  /**
   * 
   * @return collection of ObjectProperties to select
   */
  public Collection<ObjectPropertyName> getObjectPropertySelection() {
    return Collections.emptyList();
  }

  protected abstract InferredObject getInferredObject(
      ActionContext infoMetadata,
      Map<Long, List<Map<ObjectPropertyName, Object>>> existingObjectsMetadata,
      Map<String, IdAndUuid> suggestedObjects
  );

  /**
   * Immutable uuid and id pair for an inferred object. The constructor does not check either
   * value, so both may be null.
   */
  public static final class InferredObject {
    private final String uuid;
    private final Long id;

    public InferredObject(String uuid, Long id) {
      this.uuid = uuid;
      this.id = id;
    }

    public String getUuid() {
      return uuid;
    }

    public Long getId() {
      return id;
    }
  }

  /**
   * True only for a non-empty SimpleSequence or a non-empty NodeModel. Any other model type,
   * including null, counts as absent.
   */
  protected static boolean isTargetModelPresent(TemplateModel targetModel) throws TemplateModelException {
    if (targetModel instanceof SimpleSequence) {
      return ((SimpleSequence) targetModel).size() > 0;
    } else if (targetModel instanceof NodeModel) {
      return !((NodeModel) targetModel).isEmpty();
    }

    return false;
  }

}

package com.torneno.objecttemplates.core.recipe;

import com.torneno.core.data.Dictionary;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipe.metadata.TemplateDynamicRecipe;
import com.torneno.objecttemplates.recipe.metadata.TemplateTrigger;
import com.torneno.objecttemplates.recipe.metadata.TemplateTriggerDictionaryConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class DictionaryUpdateTemplateProxy implements UpdateTemplateProxy<Dictionary, DictionaryTemplateObjectDecorator, PortableMetadataValue> {
  private final Dictionary bizModel;

  private DictionaryUpdateTemplateProxy(Dictionary bizModel) {
    this.bizModel = bizModel;
  }

  public static DictionaryUpdateTemplateProxy of(Dictionary bizModel) {
    return new DictionaryUpdateTemplateProxy(bizModel);
  }

  @Override
  public Dictionary getMetadata() {
    return bizModel;
  }

  /**
   * @param templateRecipeHelper helper providing the recipe object type
   * @param updateTemplateRecipeAction update object operation action
   * @param recipeObjectId the selected recipe Id
   * @param templateFieldName the field of the selected recipe object
   * @param portableValue the field value of the selected recipe object specified
   * @return the triggers of the updated recipe object entry
   * @throws DesignObjectTemplateException if any error occurs when applying updates from the recipe parameters
   */
  @Override
  public List<TemplateTrigger> updateMetadata(
      TemplateRecipeHelper templateRecipeHelper,
      UpdateTemplateRecipeAction updateTemplateRecipeAction,
      String recipeObjectId,
      String templateFieldName,
      PortableMetadataValue portableValue) throws DesignObjectTemplateException {
    final Dictionary[] recipeObjectTypeEntries;
    try {
      // Any failure reading the entries for this object type is rethrown as
      // DesignObjectTemplateException, with the type named.
      recipeObjectTypeEntries = (Dictionary[]) bizModel.getDevariantObject(templateRecipeHelper.getRecipeObjectType().toString());
    } catch (Exception e) {
      throw new DesignObjectTemplateException("Could not locate object type " + templateRecipeHelper.getRecipeObjectType() + " in the biz model", e);
    }
    // With no match the first entry is used, so an unknown id updates entry 0.
    int indexToUpdate = getObjectTypeEntryIndex(recipeObjectTypeEntries, recipeObjectId);

    final Dictionary recipeObjectTypeEntryToUpdate =  recipeObjectTypeEntries[indexToUpdate];
    DictionaryTemplateObjectDecorator objectDecorator = DictionaryTemplateObjectDecorator.of(recipeObjectTypeEntryToUpdate);
    updateTemplateRecipeAction.updateMetadata(objectDecorator, templateFieldName, portableValue);

    //Translate the decorator parts into the upstream Dictionary
    recipeObjectTypeEntries[indexToUpdate] = objectDecorator.getValue();

    //Return the derived trigger list
    return getTemplateTriggers(recipeObjectTypeEntryToUpdate);
  }

  private List<TemplateTrigger> getTemplateTriggers(Dictionary recipeObjectTypeEntryToUpdate) throws DesignObjectTemplateException {
    Dictionary[] triggers = (Dictionary[]) recipeObjectTypeEntryToUpdate.getDevariantObject("triggers");
    // An entry without triggers yields an empty list rather than null. Otherwise the triggers keep
    // their stored order.
    if (null != triggers) {
      List<TemplateTrigger> list = new ArrayList<>();
      for (Dictionary trigger : triggers) {
        TemplateTrigger templateTrigger = TemplateTriggerDictionaryConverter.CONVERTER.toTemplateTrigger(trigger);
        list.add(templateTrigger);
      }
      return list;
    }
    return Collections.emptyList();
  }

  /**
   * Returns the selected metadata object of the recipe object with the given Id.
   * @param objectType the recipe object type object like input/data.
   * @param recipeObjectId the recipe object unique Id.
   * @return the selected metadata object, or null when no object is selected.
   */
  @Override
  public DictionaryTemplateObjectDecorator getSelectedObjectByRecipeId(
      TemplateRecipe.ObjectType objectType, String recipeObjectId) {
    final Dictionary[] recipeObjectTypeEntries = (Dictionary[]) bizModel.getDevariantObject(objectType.toString());
    final Dictionary recipeForId = recipeObjectTypeEntries[getObjectTypeEntryIndex(recipeObjectTypeEntries, recipeObjectId)];

    final Integer selectedObjectIndex = (Integer) recipeForId.getDevariantObject("selectedObjectIndex");
    // The NO_SELECTED_OBJECT sentinel gives null instead of an index into objects.
    if (TemplateDynamicRecipe.NO_SELECTED_OBJECT.equals(selectedObjectIndex)) {
      return null;
    }

    final Dictionary[] recipeObjects = (Dictionary[]) recipeForId.getDevariantObject("objects");
    return DictionaryTemplateObjectDecorator.of(recipeObjects[selectedObjectIndex]);
  }

  // Falls back to the first entry when no entry matches the id
  int getObjectTypeEntryIndex(Dictionary[] recipeObjectTypeEntries, String recipeObjectId) {
    int index = 0;
    for (int i = 0; i < recipeObjectTypeEntries.length; i++) {
      if (recipeObjectTypeEntries[i].getValue("recipeObjectId").toString().equals(recipeObjectId)) {
        index = i;
        break;
      }
    }
    return index;
  }

  @Override
  public boolean equals(Object o) {
    // Equality and the hash depend only on the wrapped bizModel.
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DictionaryUpdateTemplateProxy that = (DictionaryUpdateTemplateProxy) o;
    return Objects.equals(bizModel, that.bizModel);
  }

  @Override
  public int hashCode() {
    return Objects.hash(bizModel);
  }
}

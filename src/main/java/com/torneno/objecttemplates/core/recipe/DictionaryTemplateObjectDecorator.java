package com.torneno.objecttemplates.core.recipe;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.metadata.TemplateTrigger;

/**
 * DictionaryTemplateObjectDecorator is responsible for updating the metadata for the selected metadata object in a recipe
 * object and it also maintains the state of the recipe object
 */
public class DictionaryTemplateObjectDecorator implements TemplateObjectDecorator<Dictionary, PortableMetadataValue> {

  /**
   * Replaced on every update, since Dictionary.set hands back the Dictionary that is stored from
   * then on.
   */
  private Dictionary dictionary;

  public DictionaryTemplateObjectDecorator(Dictionary dictionary) {
    this.dictionary = dictionary;
  }

  public static DictionaryTemplateObjectDecorator of(Dictionary dictionary) {
    return new DictionaryTemplateObjectDecorator(dictionary);
  }

  @Override
  public Dictionary getValue() {
    return dictionary;
  }

  /**
   * Updates the field of the first metadata object whose status is NEW and replaces that entry with the updated one.
   * @param templateFieldName the metadata dependent field name
   * @param portableValue the metadata target field updated value
   * @return true when the metadata was updated
   */
  @Override
  public boolean updateNewObject(
    String templateFieldName, PortableMetadataValue portableValue) throws DesignObjectTemplateException {
    // Only the first entry with status NEW is changed; later NEW entries stay as they are. With no
    // NEW entry the result is false and nothing is written.
    final Dictionary[] objects = (Dictionary[]) dictionary.getDevariantObject("objects");
    for (int i = 0; i < objects.length; i++) {
      if (objects[i].get("objectStatus").toString()
        .equals(RecipeObject.ObjectStatus.NEW.toString())) {
        // The updated entry returned by updateObjectField goes back into the same array slot, and
        // the array back into the dictionary.
        objects[i] = updateObjectField(templateFieldName, portableValue, objects[i]);
        this.dictionary = this.dictionary.set("objects", Type.LIST_OF_DICTIONARY.valueOf(objects));
        return true;
      }
    }
    return false;
  }

  /**
   * Updates the metadata object field. It might update the field from a value to a list of values if needed.
   * @param objectMetadata the selected object metadata
   * @param templateFieldName the updated metadata name
   * @param portableValue the updated metadata value
   * @throws DesignObjectTemplateException if the metadata value has a wrong field type
   */
  private Dictionary updateObjectField(String templateFieldName, PortableMetadataValue portableValue, Dictionary objectMetadata) throws DesignObjectTemplateException {
    // A missing field gives a null old value, and that passes the array check below.
    Value oldValue = (Value) objectMetadata.get(templateFieldName);
    Value newValue = portableValue.getValue();

    if (portableValue.isTargetArray()) {
      if (oldValue != null && !oldValue.getType().isListType()){
        throw new DesignObjectTemplateException("The target field type must be an array type: " + oldValue);
      }
      // A single value bound for an array field is wrapped as a one-element text list of its
      // string form, e.g. 5 becomes {"5"}.
      if (!newValue.getType().isListType()) {
        newValue = Type.LIST_OF_STRING.valueOf(new String[]{newValue.toString()});
      }
    }
    return objectMetadata.set(templateFieldName, newValue);
  }

  /**
   * Updates a field of the recipe object itself: either its visibility, derived from an object status,
   * or the index of the selected metadata object.
   * @param recipeFieldName the in-the-recipe object
   * @param portableValue the portable value
   * @return true if the data has been updated
   */
  @Override
  public boolean updateRecipeObject(String recipeFieldName, PortableMetadataValue portableValue) throws DesignObjectTemplateException {

    Value value = portableValue.getValue();
    if ("isVisible".equals(recipeFieldName)) {
      RecipeObject.ObjectStatus objectStatus;

      try {
        // The value must spell an ObjectStatus name; any other text returns false and leaves the
        // dictionary unchanged.
        objectStatus = RecipeObject.ObjectStatus.valueOf(value.toString());
      } catch (Exception e) {
        return false;
      }
      // Only NEW makes the recipe object visible; every other status stores false.
      int isVisible = objectStatus == RecipeObject.ObjectStatus.NEW ? 1 : 0;
      this.dictionary = this.dictionary.set(recipeFieldName, Type.BOOLEAN.valueOf(isVisible));
    } else if ("selectedObjectIndex".equals(recipeFieldName)){

      if(!Type.INTEGER.equals(value.getType())) {
        throw new DesignObjectTemplateException("The target field type must be an integer: " + value);
      }

      int index = portableValue.getValue().intValue();
      final Dictionary[] objects = (Dictionary[]) this.dictionary.get("objects").getValue();
      // Only the upper bound is checked. A negative index is stored as given, and
      // resetToOriginalMetadata reads a negative index as no selection.
      if(index>=objects.length){
        return false;
      }
      this.dictionary = this.dictionary.set("selectedObjectIndex", Type.INTEGER.valueOf(index));
    } else {
      throw new DesignObjectTemplateException("Unsupported field name update: " + recipeFieldName);
    }
    return true;
  }

  /**
   * Retrieve the selected object metadata field source value.
   * Note: the source value might be an array.
   * @param trigger the trigger offering to update a target field with its source  field value
   * @return the value of the source field in the selected object metadata
   */
  @Override
  public PortableMetadataValue getSelectedObjectFieldValue(TemplateTrigger trigger) throws DesignObjectTemplateException {
    final Dictionary[] objects = (Dictionary[]) this.dictionary.getDevariantObject("objects");
    final Value sourceValue = objects[(Integer) this.dictionary.getDevariantObject("selectedObjectIndex")]
      .getValue(trigger.getSource().getFieldName());
    // Whether the stored value is a list must match what the trigger source declares, in both
    // directions.
    if(sourceValue.getType().isListType() != trigger.getSource().isArray()) {
      throw new DesignObjectTemplateException("The source field type and the metadata type are incompatible: " + sourceValue.getType().isListType() + " vs " + trigger.getSource().isArray());
    }
    // Carries the target's array flag so that updateObjectField knows whether to wrap a single
    // value.
    return PortableMetadataValue.of(sourceValue, trigger.getTarget().isArray());
  }

  /**
   * Retrieves the metadata value of the selected object, and ensure it's value is set back on the metadata object.
   * If the value is set successfully we return true, else false.
   * If no object is selected or the selected object state is not NEW, we return false.
   * @return true is the metadata value is set back to the selected object
   */
  @Override
  public boolean resetToOriginalMetadata() {
    final int selectedObjectIndex = (Integer) dictionary.getDevariantObject("selectedObjectIndex");
    // A negative index means no object is selected.
    if (selectedObjectIndex < 0) {
      return false;
    }

    final Dictionary[] objects = (Dictionary[]) dictionary.getDevariantObject("objects");

    final Dictionary selectedObjectMetadata = objects[selectedObjectIndex];
    final String selectedObjectStatus = (String) selectedObjectMetadata.getDevariantObject("objectStatus");
    // Only a selected object still in status NEW is restored.
    if (!RecipeObject.ObjectStatus.NEW.name().equals(selectedObjectStatus)) {
      return false;
    }

    return updateMetadataWithDictionary(objects, selectedObjectMetadata, selectedObjectIndex);
  }

  /**
   * Updates the selected metadata Dictionary with an original metadata if it's available.
   * It just replaces all the values from one vector to another.
   * @param objects metadata dictionary array representation
   * @param selectedObjectMetadata the metadata object which is selected within the recipe.
   * @param selectedObjectIndex the index of the selected metadata object.
   * @return true when the metadata dictionary is updated successfully.
   */
  private boolean updateMetadataWithDictionary(Dictionary[] objects, Dictionary selectedObjectMetadata, int selectedObjectIndex) {
    Dictionary originalMetadata = (Dictionary) selectedObjectMetadata.getDevariantObject("originalMetadata");
    // A missing or empty original metadata returns false and changes nothing.
    if (originalMetadata == null || originalMetadata.isNotEmpty() == false) {
      return false;
    }

    String[] originalMetadataKeys = originalMetadata.getKeys();
    if (originalMetadataKeys.length > 0) {
      Value[] updatedValues = new Value[originalMetadataKeys.length];
      for (int i = 0; i < originalMetadataKeys.length; i++) {
        // Values are taken by position, so they pair with the keys in getKeys order.
        updatedValues[i] = (Value) originalMetadata.getValueAtIndex(i);
      }

      // The restored entry replaces the selected slot in the objects array, and the array goes
      // back into the dictionary.
      objects[selectedObjectIndex] = selectedObjectMetadata.setAll(originalMetadataKeys, updatedValues);
      this.dictionary = this.dictionary.set("objects", Type.LIST_OF_DICTIONARY.valueOf(objects));
    }
    return true;
  }

  @Override
  public String toString() {
    return dictionary.toString();
  }
}

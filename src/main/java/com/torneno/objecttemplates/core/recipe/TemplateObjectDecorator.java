package com.torneno.objecttemplates.core.recipe;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.metadata.TemplateTriggerPoint;

import java.util.Collections;

/**
 * Exposes the operations a recipe helper needs on a template object when
 * performing {@link UpdateTemplateProxy#updateMetadata} calls.
 * 
 * The helper can read metadata through the various getSelectedObject*
 * methods in this interface.
 * 
 * Basic update (touches basic metadata that are directly under the object):
 * - The helper calls updateModifiableObjects with the templateFieldName &
 * newFieldValue
 * 
 * Complex / Index-based update (touches the index-based metadata in RecipeObject):
 * - The helper calls updateRecipeObject with the owned fieldName & newFieldValue
 *
 * @param <I>
 *            The identifier of the provided template object (name, uuid, ...)
 */
public interface TemplateObjectDecorator<I> {

  /**
   * @return The identifier for the provided template object (ie. uuid, name,
   * ...)
   */
  I getValue();

  /**
   * Execute a basic update against the models of the template object about to be created.
   *
   * @param fieldName    The field name to update
   * @param newFieldValue The new field Value
   * @return true if the update has been correctly applied
   * @throws DesignObjectTemplateException If an error condition occurs.
   */
  boolean updateModifiableObjects(String fieldName, GenericMetadataValue newFieldValue) throws DesignObjectTemplateException;

  /**
   * Update a template object that the helper owns against its models. (Complex Update)
   *
   * @param fieldName     The field name to update
   * @param newFieldValue The new field Value
   * @return true if the update has been correctly applied
   */
  boolean updateRecipeObject(String fieldName, GenericMetadataValue newFieldValue) throws DesignObjectTemplateException;

  /**
   * Get a field value from the SelectedObject associated with this template object.
   * <p>
   * This method is typically called in {@link TemplateRecipeHelper#updateMetadata} to
   * execute the propagation from the source object to the targets.
   *
   * @param templateTriggerPointSource The templateTrigger source to get the field
   * @param templateTriggerPointTarget The templateTrigger target to validate the field
   * @return The field value
   * @throws DesignObjectTemplateException
   */
  GenericMetadataValue getSelectedObjectFieldValue(TemplateTriggerPoint templateTriggerPointSource,
                                                   TemplateTriggerPoint templateTriggerPointTarget) throws DesignObjectTemplateException;

  /**
   * Get a field value from the SelectedObject associated with this template object
   *
   * @param fieldName The fieldName to get
   * @return The field value
   * @throws DesignObjectTemplateException
   */
  GenericMetadataValue getSelectedObjectFieldValue(String fieldName) throws DesignObjectTemplateException;

  /**
   * Resets the objectOrder and metadata to the original version in "original"
   *
   * @return true if objectOrder/metadata was updated
   */
  boolean resetToOriginalMetadata() throws DesignObjectTemplateException;

  /**
   * A simple aux method that converts a string to the matching
   * ObjectStatus value.
   *
   * @param statusName The value to be converted.
   * @return the ObjectStatus whose name equals statusName
   */
  default RecipeObject.ObjectStatus convertTextToObjectStatus(Object statusName) throws DesignObjectTemplateException {
    // A null value also fails this check, so null gets the "must be a string" error rather than
    // the "not a valid value" error.
    if (!(statusName instanceof String))
      throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_BAD_TYPE, "The recipe field type must be a string: " + statusName);

    // valueOf matches the exact constant name and is case sensitive. Any failure is rethrown as
    // METADATA_BAD_TYPE so callers only need to handle one error type.
    try {
      return RecipeObject.ObjectStatus.valueOf(statusName.toString());
    } catch (Exception ex) {
      throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_BAD_TYPE, ex, "The provided value for isVisible (" + statusName + ") is not a valid string for this action");
    }
  }

  /**
   * A simple aux method that tries to extract a string corresponding to an
   * integer value.
   *
   * @param value The value to be converted.
   * @return Integer equivalent.
   */
  default int convertTextToInteger(Object value) throws DesignObjectTemplateException {
    // An Integer is returned as it is. Any other value goes through its string form, so "42" gives
    // 42 and a Long 7 gives 7, but 3.0 or null ("null") fail.
    if (value instanceof Integer) return (Integer) value;

    try {
      return Integer.parseInt(String.valueOf(value));
    } catch (Exception ex) {
      throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_BAD_TYPE, ex, "The recipe field type must be an integer: " + value);
    }
  }


  /**
   * Builds a GenericMetadataValue, verifying that the value is not null and that its
   * array-ness matches the source field type.
   *
   * @param templateTriggerPointSource The field that will be used to source the data and the exepctedTarget
   * @param templateTriggerPointTarget The field that defines whether the target is an array
   * @param fieldValue The metadata value
   * @return The generic value that should be used losely by updateModifiableObject or updateRecipeObject
   */
   static GenericMetadataValue createGenericMetadataValue(TemplateTriggerPoint templateTriggerPointSource, TemplateTriggerPoint templateTriggerPointTarget,
                                                          Object fieldValue) throws DesignObjectTemplateException {
    // Null is never accepted. The value must be an array exactly when the source field is an
    // array; for example, a String[] from a non-array source is rejected.
    if (fieldValue == null || !(fieldValue.getClass().isArray() == templateTriggerPointSource.isArray()))
      throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_BAD_TYPE, "The source field type and the metadata type are incompatible: " + fieldValue + " vs " + templateTriggerPointSource.isArray());

    // The result carries the target's array flag, not the source's. adjustNewValue later relies on
    // this flag to reshape the value.
    return GenericMetadataValue.of(fieldValue, templateTriggerPointTarget.isArray());
  }

  static Object adjustNewValue(GenericMetadataValue newFieldValue) {
    Object newValue = newFieldValue.getValue();
    
    if (newValue == null) return null;
    
    // A single value bound for an array target becomes a one-element list of its string form, so 5
    // becomes ["5"]. Values that are already arrays pass through unchanged.
    if (newFieldValue.isTargetArray() && !newValue.getClass().isArray()) {
      newValue = Collections.singletonList(newValue.toString());
    }
    
    return newValue;
  }
}

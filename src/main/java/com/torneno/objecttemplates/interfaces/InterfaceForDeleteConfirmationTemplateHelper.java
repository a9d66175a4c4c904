/*
 * Builds the data model for the template that creates a record's delete-confirmation interface.
 * getTemplateMetadata starts from the common template metadata and adds the recipe entry's name,
 * new uuids and the rule folder as parent. It also adds a description and four localized UI texts,
 * then returns the map for the template to read. The other overrides give the template file,
 * recipe object id and object type used with this helper. In helperMap, cdtName is required;
 * namespace and ruleFolderUuid are copied through as-is.
 */
package com.torneno.objecttemplates.interfaces;

import com.torneno.objecttemplates.core.AbstractNewObjectTemplateHelper;
import com.torneno.objecttemplates.core.ActionContext;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.core.RecipeObjectMap;
import com.torneno.objecttemplates.core.TargetNameFormatHelper;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;

import java.util.Collections;
import java.util.Map;

/**
 * Handles the interface that is used as the default dialog to confirm deleting a record.
 */
@Deprecated
public class InterfaceForDeleteConfirmationTemplateHelper extends AbstractNewObjectTemplateHelper<Map<String, Object>> {
  /**
   * Key read from the caller's helperMap; its value is stored as the new interface's parent under
   * PARENT_UUID_KEY.
   */
  public static final String RULE_FOLDER_UUID_KEY = "ruleFolderUuid";
  public static final String PARENT_UUID_KEY = "parentUuid";

  /**
   * Resource key for the description text; the lookup receives the formatted plural target name as
   * its argument.
   */
  private static final String INTERFACE_FOR_DELETE_DESCRIPTION_RESOURCE_KEY = "objectTemplates.default.interfaceForDelete.description";

  private static final String INTERFACE_FOR_DELETE_LABEL_RESOURCE_KEY = "objectTemplates.default.interfaceForDelete.label";
  private static final String INTERFACE_FOR_DELETE_DETAILED_MESSAGE_RESOURCE_KEY = "objectTemplates.default.interfaceForDelete.detailMessage";
  private static final String INTERFACE_FOR_DELETE_CANCEL_BUTTON_LABEL_RESOURCE_KEY = "objectTemplates.default.interfaceForDelete.cancelButton.label";
  private static final String INTERFACE_FOR_DELETE_DELETE_BUTTON_LABEL_RESOURCE_KEY = "objectTemplates.default.interfaceForDelete.deleteButton.label";

  /**
   * Keys under which the localized texts are placed in the returned map, so the template can refer
   * to them by these names.
   */
  private static final String DELETE_INTERFACE_LABEL_KEY = "deleteInterfaceLabel";
  private static final String DELETE_INTERFACE_DETAIL_MESSAGE_KEY = "deleteInterfaceDetailMessage";

  private static final String DELETE_INTERFACE_DELETE_BUTTON_KEY = "deleteInterfaceDeleteButtonLabel";
  private static final String DELETE_INTERFACE_CANCEL_BUTTON_KEY = "deleteInterfaceCancelButtonLabel";

  /**
   * Returned by getRecipeObjectId as the recipe object id of the confirmation interface.
   */
  private static final String RECIPE_OBJECT_ID = "INTERFACE-FOR-DELETE-CONFIRMATION-0";
  private static final String CREATE_TEMPLATE_LOCATION_FILE = "createInterfaceForDeleteConfirmation.ftlx";

  @Override
  public String getCreateTemplateLocation() {
    return CREATE_TEMPLATE_LOCATION_FILE;
  }

  @Override
  public String getRecipeObjectId() {
    return RECIPE_OBJECT_ID;
  }

  @Override
  public TemplateRecipe.ObjectType getObjectType() {
    return TemplateRecipe.ObjectType.INTERFACE;
  }

  @Override
  protected boolean isReplaceable() {
    return false;
  }

  @Override
  public String generateObjectName(ActionContext infoMetadata) {
    // Delegates to the inherited formatObjectName, passing null as its second argument.
    return formatObjectName(infoMetadata, null);
  }

  @Override
  public Map<String, Object> getTemplateMetadata(
      ActionContext infoMetadata,
      RecipeObjectMap recipeMap,
      Map<String, Object> helperMap) throws DesignObjectMetadataHelperException {
    Map<String, Object> metaDataMap = getCommonTemplateMetadata();
    RecipeObjectMap.RecipeObjectEntry recipe = getRecipeByType(recipeMap);

    // toString throws NullPointerException when helperMap has no cdtName, so that entry is
    // required; namespace and ruleFolderUuid below may be absent and are then stored as null.
    String cdtName = helperMap.get("cdtName").toString();

    metaDataMap.put("cdtName", cdtName);
    metaDataMap.put("objectStatus", RecipeObject.ObjectStatus.NEW);
    metaDataMap.put("name", recipe.getName());
    metaDataMap.put("namespace", helperMap.get("namespace"));
    // The object's uuid and the single entry in versionUuids come from two separate generateUuid
    // calls.
    metaDataMap.put("uuid", generateUuid());
    metaDataMap.put(PARENT_UUID_KEY, helperMap.get(RULE_FOLDER_UUID_KEY));
    // The plural target name is formatted in DEFAULT mode before being passed to the description
    // lookup.
    metaDataMap.put(
        "description",
        getInternationalizedValue(
            infoMetadata.getUserLocale(),
            INTERFACE_FOR_DELETE_DESCRIPTION_RESOURCE_KEY,
            TargetNameFormatHelper.formatTargetName(infoMetadata.getRecipeTargetPluralName(),
                TargetNameFormatHelper.FormatMode.DEFAULT)));
    // Collections.singletonList gives an immutable one-element list.
    metaDataMap.put("versionUuids", Collections.singletonList(generateUuid()));

    // The label, detail message and both button labels take no arguments and are each resolved in
    // the user's locale.
    metaDataMap.put(
        DELETE_INTERFACE_LABEL_KEY,
        getInternationalizedValue(
            infoMetadata.getUserLocale(),
            INTERFACE_FOR_DELETE_LABEL_RESOURCE_KEY));

    metaDataMap.put(
        DELETE_INTERFACE_DETAIL_MESSAGE_KEY,
        getInternationalizedValue(
            infoMetadata.getUserLocale(),
            INTERFACE_FOR_DELETE_DETAILED_MESSAGE_RESOURCE_KEY));

    metaDataMap.put(
        DELETE_INTERFACE_DELETE_BUTTON_KEY,
        getInternationalizedValue(
            infoMetadata.getUserLocale(),
            INTERFACE_FOR_DELETE_DELETE_BUTTON_LABEL_RESOURCE_KEY));

    metaDataMap.put(
        DELETE_INTERFACE_CANCEL_BUTTON_KEY,
        getInternationalizedValue(
            infoMetadata.getUserLocale(),
            INTERFACE_FOR_DELETE_CANCEL_BUTTON_LABEL_RESOURCE_KEY));

    return metaDataMap;
  }
}

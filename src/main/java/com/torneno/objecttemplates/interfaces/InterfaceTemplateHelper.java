/*
 * Builds the data model for the template that creates a form interface over a data type's fields.
 * getTemplateMetadata starts from the common template metadata and adds the recipe entry's name,
 * new uuids and the parent folder. It adds a description and form title whose resource keys depend
 * on the action's template recipe id, plus localized submit and cancel labels. It then turns
 * helperMap's field collection into one small map per field for the form to render. In helperMap,
 * cdtName and fields are required, while namespace and ruleFolderUuid are copied through as-is.
 */
package com.torneno.objecttemplates.interfaces;

import com.torneno.common.util.FormBuilderPrettyPrintUtil;
import com.torneno.objecttemplates.core.AbstractNewObjectTemplateHelper;
import com.torneno.objecttemplates.core.ActionContext;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.core.RecipeObjectMap;
import com.torneno.objecttemplates.core.TargetNameFormatHelper;
import com.torneno.objecttemplates.data.DatatypeField;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Handles the default form interface generated for the fields of a data type.
 */
@Deprecated
public class InterfaceTemplateHelper extends AbstractNewObjectTemplateHelper<Map<String, Object>> {
  /**
   * Public keys that callers use in helperMap, and that also name entries in the returned map.
   */
  public static final String RULE_FOLDER_UUID_KEY = "ruleFolderUuid";
  public static final String FIELDS_KEY = "fields";
  public static final String CDT_NAME_KEY = "cdtName";
  public static final String FORM_TITLE_KEY = "formTitle";
  public static final String NAMESPACE_KEY = "namespace";
  public static final String PARENT_UUID_KEY = "parentUuid";

  /**
   * Keys of each per-field map in the fields list; name is stored under the literal "name".
   */
  static final String TYPE_KEY = "type";
  static final String FRIENDLY_NAME_KEY = "friendlyName";
  static final String LENGTH_LIMIT_KEY = "lengthLimit";
  static final String REQUIRED_KEY = "required";

  /**
   * The %s in these keys is replaced with the action's template recipe id, so each recipe resolves
   * its own description and title text.
   */
  private static final String INTERFACE_DESCRIPTION_RESOURCE_KEY = "objectTemplates.%s.interface.description";
  private static final String INTERFACE_TITLE_RESOURCE_KEY = "objectTemplates.%s.interface.title";

  private static final String INTERFACE_CANCEL_BUTTON_LABEL_RESOURCE_KEY = "objectTemplates.default.interface.cancelButton.label";
  private static final String INTERFACE_SUBMIT_BUTTON_LABEL_RESOURCE_KEY = "objectTemplates.default.interface.submitButton.label";

  private static final String INTERFACE_SUBMIT_BUTTON_KEY = "interfaceSubmitButtonLabel";
  private static final String INTERFACE_CANCEL_BUTTON_KEY = "interfaceCancelButtonLabel";

  /**
   * Returned by getRecipeObjectId as this form interface's recipe object id.
   */
  private static final String RECIPE_OBJECT_ID = "INTERFACE-0";
  private static final String CREATE_TEMPLATE_LOCATION_FILE = "createInterface.ftlx";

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

  @SuppressWarnings("unchecked")
  @Override
  public Map<String, Object> getTemplateMetadata(
      ActionContext infoMetadata,
      RecipeObjectMap recipeMap,
      Map<String, Object> helperMap) throws DesignObjectMetadataHelperException {
    Map<String, Object> metaDataMap = getCommonTemplateMetadata();
    RecipeObjectMap.RecipeObjectEntry recipe = getRecipeByType(recipeMap);
    // Used only to build the recipe-specific description and title resource keys.
    String templateRecipeId = infoMetadata.getTemplateRecipeId();
    Locale userLocale = infoMetadata.getUserLocale();

    metaDataMap.put("objectStatus", RecipeObject.ObjectStatus.NEW);
    metaDataMap.put("name", recipe.getName());
    metaDataMap.put("uuid", generateUuid());
    metaDataMap.put(PARENT_UUID_KEY, helperMap.get(RULE_FOLDER_UUID_KEY));
    metaDataMap.put(
        "description",
        getInternationalizedValue(
            userLocale,
            String.format(INTERFACE_DESCRIPTION_RESOURCE_KEY, templateRecipeId),
            TargetNameFormatHelper.formatTargetName(infoMetadata.getRecipeTargetPluralName(),
                TargetNameFormatHelper.FormatMode.DEFAULT)));
    metaDataMap.put("versionUuids", Collections.singletonList(generateUuid()));

    // toString throws NullPointerException when helperMap lacks cdtName, so that entry is
    // required.
    String cdtName = helperMap.get(CDT_NAME_KEY).toString();
    metaDataMap.put("cdtName", cdtName);

    String titleResourceKey = String.format(INTERFACE_TITLE_RESOURCE_KEY, templateRecipeId);
    // Double quotes in the formatted singular target name are doubled before it goes into the
    // title, so a name containing "A" is passed on as ""A"".
    String formattedTargetName = TargetNameFormatHelper.formatTargetName(infoMetadata.getRecipeTargetName(),
        TargetNameFormatHelper.FormatMode.DEFAULT)
        .replaceAll("\"", "\"\"");
    String formTitle = getInternationalizedValue(userLocale, titleResourceKey, formattedTargetName);
    metaDataMap.put(FORM_TITLE_KEY, formTitle);

    // Copied unchanged; stored as null if helperMap has no namespace.
    metaDataMap.put(NAMESPACE_KEY, helperMap.get(NAMESPACE_KEY));

    metaDataMap.put(
        INTERFACE_SUBMIT_BUTTON_KEY,
        getInternationalizedValue(
            infoMetadata.getUserLocale(),
            INTERFACE_SUBMIT_BUTTON_LABEL_RESOURCE_KEY));

    metaDataMap.put(
        INTERFACE_CANCEL_BUTTON_KEY,
        getInternationalizedValue(
            infoMetadata.getUserLocale(),
            INTERFACE_CANCEL_BUTTON_LABEL_RESOURCE_KEY));

    // The unchecked cast means a missing fields entry fails here with NullPointerException, and an
    // element of the wrong type fails with ClassCastException only when the filter reads it.
    Stream<DatatypeField> fieldsStream = ((Collection<DatatypeField>) helperMap.get(FIELDS_KEY)).stream();
    // Non-key fields always pass the filter, while a primary-key field passes only when the action
    // type is CREATE and the key is not generated. For example, a generated id key is dropped on
    // CREATE, and every key field is dropped for any other action type.
    List<Map<String, Object>> fields = fieldsStream.filter(
        field -> !field.isPrimaryKey() || ("CREATE".equals(infoMetadata.getActionType()) && !field.isGenerated()))
        .map(field -> {
          ImmutableMap.Builder<String, Object> builder = new ImmutableMap.Builder<String, Object>()
              .put("name", field.getName())
              .put(TYPE_KEY, field.getType())
              .put(FRIENDLY_NAME_KEY, FormBuilderPrettyPrintUtil.prettyPrint(field.getName()))
              .put(REQUIRED_KEY, field.isPrimaryKey());
          // Added only when set, because Guava's ImmutableMap builder rejects null values; the
          // template has to treat lengthLimit as optional.
          if (null != field.getLengthLimit()) {
            builder.put(LENGTH_LIMIT_KEY, field.getLengthLimit());
          }
          // friendlyName is the pretty-printed form of the field name, and the resulting map
          // cannot be modified.
          return (Map<String, Object>) builder.build();
        })
        .collect(Collectors.toList());
    // Fields keep the order of the input collection, and an empty collection gives an empty list.
    metaDataMap.put(FIELDS_KEY, fields);

    return metaDataMap;
  }
}

/*
 * Builds the template metadata for a new expression rule that produces a process display name.
 * getTemplateMetadata starts from the common metadata and finds this helper's recipe entry by type
 * and id. It then fills in the name, a fresh uuid, the parent folder and data type type taken from
 * helperMap, a localized description, and the process title with its quotes escaped. It also adds
 * the first text field of the data type and two rule inputs. helperMap must hold the data type
 * info (including a "fields" list), "cdtName" and "namespace", and recipeMap must contain at least
 * one process model entry.
 */
package com.torneno.objecttemplates.expressionrules;

import com.torneno.core.expr.portable.Type;
import com.torneno.objecttemplates.core.AbstractNewObjectTemplateHelper;
import com.torneno.objecttemplates.core.ActionContext;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.core.RecipeObjectMap;
import com.torneno.objecttemplates.core.TargetNameFormatHelper;
import com.torneno.objecttemplates.data.TemplateField;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Used for creating a rule that generates the display name of a process.
 */
@Deprecated
public class DisplayNameExpressionRuleTemplateHelper extends AbstractNewObjectTemplateHelper<Map<String, Object>> {
  /**
   * Qualified name of the string type, used to pick the data type's first text field.
   */
  private static final String TEXT_QNAME = Type.STRING.getQNameAsString();
  private static final String OBJECT_NAME_SUFFIX = "DisplayName";
  static final String RULE_FOLDER_UUID_KEY = "ruleFolderUuid";
  public static final String DATA_TYPE_TYPE_KEY = "dataTypeType";
  public static final String PARENT_UUID_KEY = "parentUuid";
  public static final String RULE_INPUTS_KEY = "ruleInputs";
  public static final String RULE_INPUT_TYPE_NAME_KEY = "typeName";
  public static final String RULE_INPUT_TYPE_NAMESPACE_KEY = "typeNamespace";
  public static final String PROCESS_TITLE_KEY = "processTitle";
  public static final String CDT_FIRST_FIELD_NAME = "cdtFirstField";
  static final String RULE_DESCRIPTION_RESOURCE_KEY =
      "objectTemplates.default.expressionruleForProcessDisplayName.description";
  /**
   * Matched together with getObjectType when getRecipeByTypeAndId looks up this helper's recipe
   * entry.
   */
  public static final String RECIPE_OBJECT_ID_PROCESS_DISPLAY_NAME = "CONTENT_FREEFORM_RULE-0";

  static final String CREATE_TEMPLATE_LOCATION_FILE = "createExpressionRule.ftlx";

  @Override
  public String getCreateTemplateLocation() {
    return CREATE_TEMPLATE_LOCATION_FILE;
  }

  @Override
  protected boolean isReplaceable() {
    return false;
  }

  @Override
  public String generateObjectName(ActionContext infoMetadata) {
    return formatObjectName(infoMetadata, OBJECT_NAME_SUFFIX);
  }

  @Override
  public String getRecipeObjectId() {
    return RECIPE_OBJECT_ID_PROCESS_DISPLAY_NAME;
  }

  @Override
  public TemplateRecipe.ObjectType getObjectType() {
    return TemplateRecipe.ObjectType.CONTENT_FREEFORM_RULE;
  }

  @Override
  public Map<String, Object> getTemplateMetadata(
      ActionContext infoMetadata,
      RecipeObjectMap recipeMap,
      Map<String, Object> helperMap) throws DesignObjectMetadataHelperException {
    Map<String, Object> metaDataMap = getCommonTemplateMetadata();
    RecipeObjectMap.RecipeObjectEntry recipe = getRecipeByTypeAndId(recipeMap);

    generateMetadataForNewRule(infoMetadata, recipeMap, helperMap, metaDataMap, recipe);

    return metaDataMap;
  }

  private void generateMetadataForNewRule(ActionContext infoMetadata, RecipeObjectMap recipeMap, Map<String, Object> helperMap, Map<String, Object> metaDataMap, RecipeObjectMap.RecipeObjectEntry recipe) {
    // The same uuid serves as the object uuid and as the only entry of versionUuids.
    String uuid = generateUuid();

    metaDataMap.put("objectStatus", RecipeObject.ObjectStatus.NEW);
    metaDataMap.put("name", recipe.getName());
    metaDataMap.put("uuid", uuid);
    metaDataMap.put(PARENT_UUID_KEY, helperMap.get(RULE_FOLDER_UUID_KEY));
    metaDataMap.put(DATA_TYPE_TYPE_KEY, helperMap.get(DATA_TYPE_TYPE_KEY));

    // Uses the first process model in the recipe, so at least one process model entry must be
    // present.
    String processModelName = recipeMap.get(TemplateRecipe.ObjectType.PROCESS_MODEL).get(0).getName();
    // The resource text receives the process model name, with the application prefix removed and
    // formatted in DEFAULT mode.
    String ruleDescription = getInternationalizedValue(
        infoMetadata.getUserLocale(),
        RULE_DESCRIPTION_RESOURCE_KEY,
        TargetNameFormatHelper.formatTargetName(
            stripAppPrefixFromSpacedName(processModelName, infoMetadata), TargetNameFormatHelper.FormatMode.DEFAULT));

    metaDataMap.put("description", ruleDescription);

    metaDataMap.put("versionUuids", Collections.singletonList(uuid));
    String pmName = recipeMap.get(TemplateRecipe.ObjectType.PROCESS_MODEL).get(0).getName();
    String pmNameNoPrefix = stripAppPrefixFromSpacedName(pmName, infoMetadata);
    // Doubles each double quote, e.g. My "Big" Flow becomes My ""Big"" Flow, so the title can be
    // embedded in a double-quoted literal inside the rule expression.
    String pmNameExprSafe = pmNameNoPrefix.replace("\"", "\"\"");

    metaDataMap.put(PROCESS_TITLE_KEY, pmNameExprSafe);

    // The data type info is keyed by the string form of the DATATYPE object type; its "fields"
    // entry is read as a list of TemplateField.
    Map<String, Object> datatypeInfo = (Map<String, Object>) helperMap.get(String.valueOf(TemplateRecipe.ObjectType.DATATYPE));

    Optional<String> firstTextField = ((List<TemplateField>) datatypeInfo.get("fields")).stream()
        .filter(field -> TEXT_QNAME.equals(field.getType().getType()))
        .map(TemplateField::getName)
        .findFirst();
    // If the data type has no string-typed field, the record source field name from the action
    // context is used instead.
    String cdtFirstField = firstTextField.orElseGet(() -> infoMetadata.getRecordSourceField().getFieldName());
    metaDataMap.put(CDT_FIRST_FIELD_NAME, cdtFirstField);

    List<Map<String, String>> ruleInputs = generateProcessModelDisplayNameRuleInputs(helperMap);
    metaDataMap.put(RULE_INPUTS_KEY, ruleInputs);
  }

  private List<Map<String, String>> generateProcessModelDisplayNameRuleInputs(Map<String, Object> helperMap) {
    // Returns two inputs in a fixed order: "cancel", a boolean in the XML Schema namespace, then
    // "record", typed by helperMap's "cdtName" and "namespace". Calling toString on a missing
    // entry throws NullPointerException.
    ImmutableMap<String, String> cancel = ImmutableMap.<String, String>builder()
        .put("name", "cancel")
        .put(RULE_INPUT_TYPE_NAME_KEY, "boolean")
        .put(RULE_INPUT_TYPE_NAMESPACE_KEY, "http://www.w3.org/2001/XMLSchema")
        .build();

    ImmutableMap<String, String> builtRecord = ImmutableMap.<String, String>builder()
        .put("name", "record")
        .put(RULE_INPUT_TYPE_NAME_KEY, helperMap.get("cdtName").toString())
        .put(RULE_INPUT_TYPE_NAMESPACE_KEY, helperMap.get("namespace").toString())
        .build();
    return Arrays.asList(cancel, builtRecord);
  }

  private String stripAppPrefixFromSpacedName(String name, ActionContext infoMetadata) {
    String prefix = infoMetadata.getApplicationPrefix();
    // The prefix is stripped only when it is followed by a space. For example, with prefix "ABC",
    // "ABC Order Flow" becomes "Order Flow" after substring and trim, while "ABCOrder" is returned
    // unchanged.
    if(name.startsWith(prefix + " ")) {
      int prefixLength = prefix.length();
      return name.substring(prefixLength).trim();
    } else {
      return name;
    }
  }
}

/*
 * Resolves the process model folders already in a target application against a folder recipe
 * object. resolveExistingObjects loads the folders through getExistingFolders and passes them to
 * the recipe object along with the recipe service's template processor. Only on success does it
 * mark an inferred folder, using a UUID suggested under the object type's name and extracting
 * UUIDs and names from each folder. Checking for conflicting names is delegated to the template
 * agent for the process model folder type.
 */
package com.torneno.objecttemplates.folder;

import com.torneno.core.expr.portable.Type;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeHelper;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeServiceAgent;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.common.Identity;
import com.torneno.suiteapi.process.ProcessModelFolder;
import com.torneno.type.AppianTypeLong;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProcessModelFolderTemplateRecipeHelper implements TemplateRecipeHelper<ProcessModelFolder, String> {

  private final TemplateRecipeService templateRecipeService;
  private final ExtendedProcessDesignService extendedProcessDesignService;
  private final DesignObjectTemplateAgent designObjectTemplateAgent;

  public ProcessModelFolderTemplateRecipeHelper(
      TemplateRecipeService templateRecipeService,
      ExtendedProcessDesignService extendedProcessDesignService,
      DesignObjectTemplateAgent designObjectTemplateAgent
  ) {
    this.templateRecipeService = templateRecipeService;
    this.extendedProcessDesignService = extendedProcessDesignService;
    this.designObjectTemplateAgent = designObjectTemplateAgent;
  }

  @Override
  public TemplateRecipe.ObjectType getRecipeObjectType() {
    return TemplateRecipe.ObjectType.PROCESS_MODEL_FOLDER;
  }

  @Override
  public Long getTypeId() {
    return AppianTypeLong.PROCESS_MODEL_FOLDER;
  }

  @Override
  public Type getAppianType() {
    return Type.PROCESS_MODEL_FOLDER;
  }

  @Override
  public Set<String> getConflictingObjectNames(Application targetApplication, Map<String, Object> initialObjectRecipe, String folderName)
      throws DesignObjectTemplateException {
    // Only the folder name and the process model folder type are used; the target application and
    // the initial recipe do not affect the result.
    return designObjectTemplateAgent.getConflictingObjectNamesInTypes(folderName, Type.PROCESS_MODEL_FOLDER);
  }

  @Override
  public boolean resolveExistingObjects(
      RecipeObject recipeObject,
      Application targetApplication,
      Map<String, Object> suggestedInferenceMap,
      TemplateRecipeServiceAgent.UpdateMetadataFunction updateMetadataFunction) throws DesignObjectTemplateException {
    // A recipe object that cannot be replaced returns false before any folders are loaded.
    if (!recipeObject.isReplaceable()) {
      return false;
    } else {
      List<ProcessModelFolder> existingFolders = getExistingFolders(targetApplication);
      if (existingFolders == null) {
        // No existing folders
        return false;
      } else {
        boolean success = recipeObject.processExistingObjects(this,
            existingFolders,
            templateRecipeService::processTemplate);
        if (success) {
          // The suggestion is looked up by the object type's toString and cast to String; a
          // non-String value would throw a ClassCastException.
          String suggestedUuid = suggestedInferenceMap == null ? null : (String)suggestedInferenceMap.get(getRecipeObjectType().toString());
          setInferredObject(recipeObject,
              existingFolders,
              suggestedUuid,
              ProcessModelFolder::getUuid,
              Identity::getName,
              updateMetadataFunction);
        }
        return success;
      }
    }
  }

  /**
   * Returns null, not an empty list, when there is no application or it holds no process model
   * folders; resolveExistingObjects relies on this null.
   */
  public List<ProcessModelFolder> getExistingFolders(Application targetApplication) throws DesignObjectTemplateException {
    if (targetApplication == null) {
      return null;
    }
    Set<String> existingFolderUuids = targetApplication.getObjectsByType(AppianTypeLong.PROCESS_MODEL_FOLDER);
    if (existingFolderUuids.isEmpty()) {
      return null;
    }
    try {
      List<ProcessModelFolder> folders = new ArrayList<>();
      for (String uuid: existingFolderUuids) {
        // Each UUID costs one service call, and the list follows the set's iteration order.
        folders.add(extendedProcessDesignService.getFolder(uuid));
      }
      return folders;
    } catch (Exception e) {
      // Any failure while loading a folder discards the partial list and is rethrown with the
      // inaccessible-object error code, and the message includes the application's toString.
      throw new DesignObjectTemplateException(ObjectTemplateErrorCode.INITIAL_METADATA_INACCESSIBLE_OBJECT_ERROR, e,
          "Failed to resolve existing Process Model folders for the Application: " + targetApplication);
    }
  }
}

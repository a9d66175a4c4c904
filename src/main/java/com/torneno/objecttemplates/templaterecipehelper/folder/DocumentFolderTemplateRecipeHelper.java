/*
 * Supplies the fixed type identifiers for document folders to the template recipe machinery, and
 * answers name-conflict queries by delegating them to the shared design-object agent. The three
 * type getters return constants, so the conflict check is the only method that does any work.
 */
package com.torneno.objecttemplates.templaterecipehelper.folder;

import com.torneno.core.expr.portable.Type;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeHelper;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.content.Content;
import com.torneno.type.AppianTypeLong;

import java.util.Map;
import java.util.Set;

public class DocumentFolderTemplateRecipeHelper implements TemplateRecipeHelper<Content, String> {

  /**
   * Set once in the constructor; in this class it is used only for the name-conflict lookup.
   */
  private final DesignObjectTemplateAgent designObjectTemplateAgent;

  public DocumentFolderTemplateRecipeHelper(DesignObjectTemplateAgent designObjectTemplateAgent) {
    this.designObjectTemplateAgent = designObjectTemplateAgent;
  }

  @Override
  public TemplateRecipe.ObjectType getRecipeObjectType() {
    return TemplateRecipe.ObjectType.DOCUMENT_FOLDER;
  }

  @Override
  public Long getTypeId() {
    return AppianTypeLong.FOLDER;
  }

  @Override
  public Type getAppianType() {
    return Type.FOLDER;
  }

  @Override
  public Set<String> getConflictingObjectNames(Application targetApplication, Map<String, Object> initialObjectRecipe, String objectName) {
    // Conflicts are searched by name within Type.FOLDER, the same type that getAppianType reports.
    return designObjectTemplateAgent.getConflictingObjectNamesInTypes(objectName, Type.FOLDER);
  }
}

/*
 * Describes knowledge centers to the template recipe code by returning their recipe object type,
 * numeric type id and expression type, and finds name conflicts by asking the shared agent for
 * existing names among knowledge centers only. The agent passed to the constructor is the only
 * state, and the three type getters return constants.
 */
package com.torneno.objecttemplates.folder;

import com.torneno.core.expr.portable.Type;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeHelper;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.content.Content;
import com.torneno.type.AppianTypeLong;

import java.util.Map;
import java.util.Set;

/**
 * Resolves recipe name conflicts for knowledge centers.
 */
public class KnowledgeCenterTemplateRecipeHelper implements TemplateRecipeHelper<Content, String> {

  /**
   * Set once by the constructor and used only for the conflict lookup.
   */
  private final DesignObjectTemplateAgent designObjectTemplateAgent;

  public KnowledgeCenterTemplateRecipeHelper(DesignObjectTemplateAgent designObjectTemplateAgent) {
    this.designObjectTemplateAgent = designObjectTemplateAgent;
  }

  @Override
  public TemplateRecipe.ObjectType getRecipeObjectType() {
    return TemplateRecipe.ObjectType.KNOWLEDGE_CENTER;
  }

  @Override
  public Long getTypeId() {
    return AppianTypeLong.KNOWLEDGE_CENTER;
  }

  @Override
  public Type getAppianType() {
    return Type.KNOWLEDGE_CENTER;
  }

  /**
   * The target application and initial recipe are not read, so the result depends only on the name
   * and the knowledge-center type.
   */
  @Override
  public Set<String> getConflictingObjectNames(
          Application targetApplication,
          Map<String, Object> initialObjectRecipe,
          String objectName
  ) {
    // Only knowledge centers are checked for a conflicting name. Objects of other types may share
    // it.
    return designObjectTemplateAgent.getConflictingObjectNamesInTypes(objectName, Type.KNOWLEDGE_CENTER);
  }

}

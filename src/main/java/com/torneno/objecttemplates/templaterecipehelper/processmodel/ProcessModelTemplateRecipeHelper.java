package com.torneno.objecttemplates.templaterecipehelper.processmodel;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.expr.portable.Type;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeHelper;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.util.TypedValues;

import java.util.Map;
import java.util.Set;

/**
 * Process model helper. Besides its type identifiers, it only supplies name-conflict detection.
 */
public class ProcessModelTemplateRecipeHelper implements TemplateRecipeHelper<ProcessModel, String> {

    private final DesignObjectTemplateAgent designObjectTemplateAgent;

    public ProcessModelTemplateRecipeHelper(DesignObjectTemplateAgent designObjectTemplateAgent) {
        this.designObjectTemplateAgent = designObjectTemplateAgent;
    }

    @Override
    public TemplateRecipe.ObjectType getRecipeObjectType() {
        return TemplateRecipe.ObjectType.PROCESS_MODEL;
    }

    @Override
    public Long getTypeId() {
        return AppianTypeLong.PROCESS_MODEL;
    }

    @Override
    public Type getAppianType() {
        return Type.PROCESS_MODEL;
    }

    /*
     * This method is responsible for building name based query to be sent to search service that will return possible conflicting objects.
     * Here the name is matched to check if there is any current version of a Process Model whose name starts with the Process Model Name.
     * Search service will take name query and Type of the objects as arguments for querying.
     */
    @Override
    public Set<String> getConflictingObjectNames(Application targetApplication,
                                                 Map<String, Object> initialObjectRecipe, String processModelName) {
        // Prefix match, so a name such as "Approve" also reports "Approve Request". Callers thus
        // see every existing name a new model name could collide with.
        Criteria searchCriteria =
                TypedValueQuery.TypedValueBuilder.LogicalOp.and(
                        TypedValueQuery.TypedValueBuilder.FilterOpLiteral.startsWith(
                                ObjectPropertyName.NAME.getParameterName(),
                                TypedValues.tvString(processModelName)
                        ),
                        TypedValueQuery.TypedValueBuilder.FilterOpLiteral.equal(
                                ObjectPropertyName.IS_CURRENT_VERSION.getParameterName(),
                                TypedValues.tvBoolean(Boolean.TRUE)
                        )
                );
        return designObjectTemplateAgent.getConflictingObjectNamesInTypes(searchCriteria, Type.PROCESS_MODEL);
    }
}

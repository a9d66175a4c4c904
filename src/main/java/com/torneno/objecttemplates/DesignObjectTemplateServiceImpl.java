package com.torneno.objecttemplates;

import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateProperty;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipe.metadata.XmlGenerationTemplateRecipe;
import com.torneno.objecttemplates.request.TemplateRecipeRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates XMLs from the template recipe and the request
 */
public class DesignObjectTemplateServiceImpl implements DesignObjectTemplateService {
  private static final Logger LOG = LoggerFactory.getLogger(DesignObjectTemplateServiceImpl.class);
  private static final String GENERIC_ERROR_CODE = "APNX-1-4556-000";
  private final TemplateConfiguration templateConfiguration;
  private final AeModuleDelegator aeModuleDelegator;
  private final ObjectTemplateMetricsCollector objectTemplateMetricsCollector;

  public DesignObjectTemplateServiceImpl(TemplateConfiguration templateConfiguration, AeModuleDelegator aeModuleDelegator, ObjectTemplateMetricsCollector objectTemplateMetricsCollector) {
    this.templateConfiguration = templateConfiguration;
    this.aeModuleDelegator = aeModuleDelegator;
    this.objectTemplateMetricsCollector = objectTemplateMetricsCollector;
  }

  /**
   * @see DesignObjectTemplateService#generateObjects(TemplateRecipe, String)
   */
  @Override
  public DesignObjectTemplateResult generateObjects(TemplateRecipe templateRecipe, String appUuid) {
    // No request on this path, so no "request" binding is added for XSL transformations.
    return generateObjectsInternal(null, templateRecipe, appUuid);
  }

  /**
   * @see DesignObjectTemplateService#generateObjects(TemplateRecipeRequest, TemplateRecipe)
   */
  @Override
  public DesignObjectTemplateResult generateObjects(TemplateRecipeRequest templateRecipeRequest, TemplateRecipe templateRecipe) {
    return generateObjectsInternal(templateRecipeRequest, templateRecipe, templateRecipeRequest.getApplication().getUuid());
  }

  /** Returns the result of generated XMLs
   * @param request template recipe request form
   * @param templateRecipe the template recipe from which this method generates XMLs
   * @param appUuid application UUID that will be used by {@link #aeModuleDelegator}
   * @return the result of XML generation
   */
  private DesignObjectTemplateResult generateObjectsInternal(TemplateRecipeRequest request, TemplateRecipe templateRecipe, String appUuid) {
    List<TemplateObjectXml> templateObjectXmls = new ArrayList<>();
    // Only XmlGenerationTemplateRecipe recipes collect per-object metrics. Other recipes get the
    // no-op instance, so nothing they generate is counted.
    RecipeObjectMetrics recipeObjectMetrics = templateRecipe instanceof XmlGenerationTemplateRecipe ? new RecipeObjectMetrics() : RecipeObjectMetrics.NOOP_METRICS;
    try {
      Map<TemplateRecipe.ObjectType, List<RecipeObject>> recipeMetadata = templateRecipe.getRecipeMetadata();
      // Empty metadata fails before the import is called, so nothing is imported for such a
      // recipe.
      if (recipeMetadata.isEmpty()) {
        return createFailedResult(new IllegalArgumentException("Empty metadata"));
      }
      for (Collection<RecipeObject> typeRecipes : recipeMetadata.values()) {
        generateObjectsPerType(request, templateRecipe, templateObjectXmls, typeRecipes, recipeObjectMetrics);
      }
    } catch (Exception error) {
      LOG.error("Failed to generate XMLs from the template recipe [{}]: {}", templateRecipe.getId(), error.getMessage(), error);
      return createFailedResult(error);
    }
    // The import runs once, with the XMLs of every type together, and only after all of them were
    // generated.
    DesignObjectTemplateResult designObjectTemplateResult = aeModuleDelegator.importTemplateXmls(templateObjectXmls, appUuid);
    if (!designObjectTemplateResult.isSuccess()) {
      String errorMessages = designObjectTemplateResult.getImportMessages();
      // When the import reports no messages, the log falls back to the errors' own messages.
      // Duplicates are removed and each message gets its own line, e.g. three errors with two
      // distinct texts log two lines.
      if (StringUtils.isEmpty(errorMessages)) {
        errorMessages = designObjectTemplateResult.getErrors().stream().map(TemplateError::getErrorMessage).distinct().collect(Collectors.joining("\n"));
      }
      LOG.error("The import XMLs generated from template recipe [{}]:\n====\n{}\n====", templateRecipe.getId(), errorMessages);
    }
    // Metrics are attached whether or not the import succeeded.
    designObjectTemplateResult.setRecipeObjectMetrics(recipeObjectMetrics);
    return designObjectTemplateResult;
  }

  /** Generates XML for each type
   * @param request the request object
   * @param templateRecipe template recipe
   * @param templateObjectXmls the list where this method adds generated XMLs
   * @param typeRecipes recipe objects of the same type
   * @param recipeObjectMetrics metrics to collect
   * @throws DesignObjectTemplateException if a recipe object cannot be processed
   */
  private void generateObjectsPerType(
      TemplateRecipeRequest request,
      TemplateRecipe templateRecipe,
      List<TemplateObjectXml> templateObjectXmls,
      Collection<RecipeObject> typeRecipes,
      RecipeObjectMetrics recipeObjectMetrics) throws DesignObjectTemplateException {
    for (RecipeObject recipeObject : typeRecipes) {
      if (recipeObject.isImportable()) {
        processRecipeObject(templateRecipe.getId(), request, templateObjectXmls, recipeObject);
        // Recorded only after processing returns normally. EXISTING objects still count, because
        // their processing returns early without throwing.
        recipeObjectMetrics.recordRecipeObjectMetrics(recipeObject);
      } else {
        LOG.info("The XML generation skips the recipe object because it is not importable: {}", recipeObject);
      }
    }
  }

  /**
   * @see DesignObjectTemplateService#acceptTemplateRecipeObjectsAndGenerateObjects(TemplateRecipe, String)
   */
  @Override
  public DesignObjectTemplateResult acceptTemplateRecipeObjectsAndGenerateObjects(
      TemplateRecipe templateRecipe, String appUuid) throws DesignObjectTemplateException {
    // The measured latency covers both XML generation and the import.
    return objectTemplateMetricsCollector.recordLatency(() ->
            generateObjects(templateRecipe, appUuid),
        objectTemplateMetricsCollector.getObjectGenerationHistogram());
  }

  /** Takes a recipe object as input and generates the design object XML that is supported by import service
   * @param request the template recipe request, may be null
   * @param templateObjectXmls a list where this method appends a new {@link TemplateObjectXml}
   * @param recipeObject {@link RecipeObject} from which the method is processing each design object
   * @param recipeId recipe object ID will be added to exception message to identify the problematic recipe
   * @throws DesignObjectTemplateException thrown when the method encounters an error while processing any records
   */
  private void processRecipeObject(
      String recipeId,
      TemplateRecipeRequest request,
      List<TemplateObjectXml> templateObjectXmls,
      RecipeObject recipeObject)
      throws DesignObjectTemplateException {
    // The existing object does not need any XML generation.
    if (recipeObject.getObjectStatus() == RecipeObject.ObjectStatus.EXISTING) {
      LOG.debug("Skipped including reused object (Type: {}, IxId: {})",
          recipeObject.getObjectType(),
          recipeObject.getIxId());
      return;
    }
    // Values put here are read back below as transformation parameters, so the "request" entry
    // reaches the XSL. It goes into the map that getMetadata returns.
    Map<String, Object> objBindings = recipeObject.getMetadata();
    if (request != null) {
      objBindings.put("request", request);
    }
    String originalXml = null;
    String xmlContent;

    // NEW objects are rendered from getNewObjectMetadata, not from objBindings, so the "request"
    // binding is not visible to create templates.
    if (recipeObject.getObjectStatus() == RecipeObject.ObjectStatus.NEW) {
      xmlContent = templateConfiguration.processTemplate(
          recipeObject.getCreateTemplateLocation(), recipeObject.getNewObjectMetadata());
    } else {
      // Every status other than EXISTING and NEW takes this path, so it needs both an XSL location
      // and the existing XML.
      String xslFile = recipeObject.getUpdateTemplateLocation();
      if (StringUtils.isEmpty(xslFile)) {
        throw new DesignObjectTemplateException(ObjectTemplateErrorCode.XSL_FILE_MISSING, recipeId,
            "Cannot find the XSL transformation file for " + recipeObject);
      }
      // The existing object's XML sits in the selected design object's metadata, where the recipe
      // helpers put it. A "haulXml" value that is not a String is treated as missing and fails below.
      Object objectXml = recipeObject.getSelectedObject().getMetadata().get("haulXml");
      if (objectXml instanceof String) {
        originalXml = (String) objectXml;
      }
      if (StringUtils.isEmpty(originalXml)) {
        throw new DesignObjectTemplateException(ObjectTemplateErrorCode.XSL_FILE_NO_DESIGN_OBJECT, recipeId,
            "Cannot run the XSL transformation file without an XML representing an existing design object.");
      }
      xmlContent = templateConfiguration.transform(xslFile, originalXml, objBindings);
    }

    // For NEW objects originalXml stays null.
    TemplateObjectXml templateObjectXml =
        new TemplateObjectXml(xmlContent,
            recipeObject.getObjectType(),
            recipeObject.getIxId(),
            recipeObject.getObjectStatus(),
            originalXml,
            recipeObject.getIcfProperties().stream().map(TemplateProperty::getPropertyName).collect(Collectors.toSet()));
    templateObjectXmls.add(templateObjectXml);
  }

  /** Returns a failed generation result carrying the error message under the generic error code.
   * @param error the error that prevented the successful object generation
   * @return the failed result of the object generation
   */
  private DesignObjectTemplateResult createFailedResult(Exception error) {
    DesignObjectTemplateResult.DesignObjectTemplateResultBuilder designObjectTemplateResultBuilder = new DesignObjectTemplateResult.DesignObjectTemplateResultBuilder();
    designObjectTemplateResultBuilder.setSuccess(false);
    // Every generation failure shares the one generic error code. Only the message tells failures
    // apart.
    designObjectTemplateResultBuilder.addError(new TemplateError(GENERIC_ERROR_CODE, error.getLocalizedMessage()));
    return designObjectTemplateResultBuilder.build();
  }

}

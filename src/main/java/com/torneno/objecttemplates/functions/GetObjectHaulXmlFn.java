/*
 * Exposes an expression function, registered under FN_ID, that fetches the XML of an existing
 * design object through the template agent and returns it in a success dictionary. Callers
 * identify the object with three keywords: an object type name, which is resolved to an ix Type, a
 * numeric id and a uuid. Any exception raised while resolving and fetching is caught and logged.
 * It is counted under the optional error metric key when one is given, and then becomes an error
 * dictionary carrying the deepest cause's message.
 */
package com.torneno.objecttemplates.functions;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.KeywordedFunctionHelper;
import com.torneno.core.expr.portable.Value;
import com.torneno.ix.Type;
import com.torneno.object.action.ReturnDictionary;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetObjectHaulXmlFn extends Function {
  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "ot_getObjectHaulXml";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final Logger LOG = LoggerFactory.getLogger(GetObjectHaulXmlFn.class);
  private static final String PARAM_OBJECT_TYPE = "ixObjectType";
  private static final String PARAM_OBJECT_ID = "objectId";
  private static final String PARAM_OBJECT_UUID = "objectUuiId";

  private static final String PARAM_ERROR_METRIC_KEY = "errorMetricKey";

  /**
   * Collaborators are transient, so they are left out of the serialized form and are null in a
   * deserialized instance.
   */
  private final transient DesignObjectTemplateAgent designObjectTemplateAgent;

  private final transient ProductMetricsAggregatedDataCollector productMetricsCollector;

  private final transient KeywordedFunctionHelper keywordHelper;

  public GetObjectHaulXmlFn(DesignObjectTemplateAgent designObjectTemplateAgent) {
    this(designObjectTemplateAgent, ProductMetricsAggregatedDataCollector.getCollector());
  }

  /**
   * Lets a caller supply the metrics collector; the public constructor passes the shared one from
   * getCollector().
   */
  GetObjectHaulXmlFn(DesignObjectTemplateAgent designObjectTemplateAgent, ProductMetricsAggregatedDataCollector productMetricsCollector) {
    this.designObjectTemplateAgent = designObjectTemplateAgent;
    this.productMetricsCollector = productMetricsCollector;
    // The three lookup keywords must be supplied but may be null; errorMetricKey may be left out.
    this.keywordHelper = KeywordedFunctionHelper.builder()
        .requiredNullable(PARAM_OBJECT_TYPE)
        .requiredNullable(PARAM_OBJECT_ID)
        .requiredNullable(PARAM_OBJECT_UUID)
        .optional(PARAM_ERROR_METRIC_KEY)
        .build(this);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException {
    // Arguments are mapped before the try, so a failure here is thrown instead of being returned
    // as an error dictionary.
    KeywordedFunctionHelper.KeywordedParamMap params = keywordHelper.toKeywordedMap(values);
    try {
      String objectTypeString = params.getString(PARAM_OBJECT_TYPE);
      Type ixObjectType = Type.get(objectTypeString);
      Long objectId = params.getLong(PARAM_OBJECT_ID);
      String objectUuid = params.getString(PARAM_OBJECT_UUID);
      String objectXml = designObjectTemplateAgent.getExistingObjectXml(ixObjectType, objectId, objectUuid);
      // The portable Type is written out in full because the imported Type is the ix one used
      // above.
      return ReturnDictionary.returnSuccessMap(com.torneno.core.expr.portable.Type.STRING.valueOf(objectXml));
    } catch (Exception error) {
      LOG.error("Failed to produce the Haul XML for " + " '" + params.getValue(PARAM_OBJECT_TYPE) + "': " + error.getMessage(), error);
      String errorMetricKey = params.getString(PARAM_ERROR_METRIC_KEY);
      // A metric is recorded only when the caller passed a non-null key.
      if (errorMetricKey != null) {
        productMetricsCollector.recordProductMetric(errorMetricKey);
      }
      Throwable rootError = getRootError(error);
      return ReturnDictionary.returnErrorMap(rootError.getLocalizedMessage());
    }
  }

  /**
   * Walks getCause() until it returns null. For example, a ScriptException caused by an
   * IllegalStateException that has no cause yields the IllegalStateException, and an exception
   * with no cause yields itself.
   */
  private static Throwable getRootError(Throwable error) {
    Throwable rootError = error.getCause();
    return rootError == null ? error : getRootError(rootError);
  }
}

package com.torneno.objecttemplates;

import freemarker.core.Environment;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs a skipped interface field and writes no output; any nested body is ignored.
 */
public class UnsupportedFieldTypeLoggerDirective implements TemplateDirectiveModel {

    private static final Logger LOG = LoggerFactory.getLogger(UnsupportedFieldTypeLoggerDirective.class);

    @Override
    public void execute(final Environment environment, final Map params, final TemplateModel[] templateModels, final TemplateDirectiveBody templateDirectiveBody) throws TemplateException, IOException {
        // A missing argument becomes "N/A". An argument that is not a string model fails this
        // cast, which aborts the template.
        final SimpleScalar fieldParam = (SimpleScalar) params.get("field");
        String field = (fieldParam == null) ? "N/A" : fieldParam.getAsString();
        final SimpleScalar typeParam = (SimpleScalar) params.get("type");
        String type = (typeParam == null) ? "N/A" : typeParam.getAsString();
        LOG.info("Skipped creating interface field for \"" + field + "\" due to unsupported type: " + type);
    }
}

package com.torneno.objecttemplates;

import com.torneno.objecttemplates.recipeservice.TemplateRecipeRegistry;
import com.torneno.objecttemplates.recipeservice.utils.RecipeServiceUtils;
import com.torneno.objecttemplates.request.TemplateRecipeId;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for XML generation based on the given template recipe using the
 * <a href= "https://freemarker.apache.org/">FreeMarker Template Engine</a>.
 * Creates templates identified by the template id and performs the following
 * tasks:
 * <ul>
 * <li>Initialize the freemarker template cache</li>
 * <li>Create the template processing configuration</li>
 * <li>Create the XSL transformation factory</li>
 * </ul>
 */
public class TemplateConfiguration implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(TemplateConfiguration.class);

    private static final String REGISTRY_PATH = "appian/design-object-templates/registry";
    private static final String IGNORED_WARNING = "http://javax.xml.XMLConstants/property/accessExternalDTD";
    private static final String RESOURCE_PATH = "appian/design-object-templates/";
    private static final String REGISTRY_FILE_EXTENSION = "json";
    private static final String REGISTRY_FILE_WITH_DELIMITER = "." + REGISTRY_FILE_EXTENSION;
    private static final Version CURRENT_VERSION = Configuration.VERSION_2_3_31;

    /** The library to process JSON. */
    private final Gson gson;
    private final Configuration freemarkerConfiguration;
    private final TransformerFactory transformerFactory;
    private final TemplateRecipeWatcher templateRecipeWatcher;
    private final Map<TemplateRecipeId, TemplateRecipeRegistry> templateRecipeRegistryMap = new ConcurrentHashMap<>();
    private final Map<String, TemplateRecipeRegistry> templateFileMap = new HashMap<>();

    public TemplateConfiguration() throws DesignObjectTemplateException {
        this(false, REGISTRY_PATH);
    }

    public TemplateConfiguration(boolean watchForRecipes) throws DesignObjectTemplateException {
        this(watchForRecipes, REGISTRY_PATH);

    }

    /**
     * Resolves the registry directory through the context class loader. A URL that cannot be
     * turned into a Path is reported as DesignObjectTemplateException.
     */
    @VisibleForTesting
    TemplateConfiguration(boolean watchForRecipes, String registryPathName) throws DesignObjectTemplateException {
        this.freemarkerConfiguration = initFreemarkerConfiguration();
        this.transformerFactory = initTransformerFactory();
        this.gson = RecipeServiceUtils.createJsonParser();
        Path registryPath = getRegistryPath(registryPathName);

        // Both maps are filled from the same entries. The id map serves lookups, and the file map
        // lets a deleted file find the recipe id it registered. If two files declare the same id,
        // the one iterated last wins in the id map, in HashMap order, not file-name order.
        Map<String, TemplateRecipeRegistry> recipePerFileNameMap = initTemplateRegistry(gson, registryPath);
        for (Map.Entry<String, TemplateRecipeRegistry> registryEntry : recipePerFileNameMap.entrySet()) {
            TemplateRecipeRegistry templateRecipeRegistry = registryEntry.getValue();
            this.templateRecipeRegistryMap.put(templateRecipeRegistry.getTemplateRecipeId(), templateRecipeRegistry);
            this.templateFileMap.put(registryEntry.getKey(), templateRecipeRegistry);
        }
        // The watcher starts only after the initial scan, so its events update maps that already
        // hold every startup recipe. Without watching, the maps never change after construction.
        if (watchForRecipes) {
            // The callback runs on the watcher's thread; this is why add and remove take a lock.
            templateRecipeWatcher = new TemplateRecipeWatcher(this::registerTemplateRecipeFile, registryPath);
            templateRecipeWatcher.start();
        } else {
            templateRecipeWatcher = null;
        }
    }

    public boolean isRegistryScannerActive() {
        return templateRecipeWatcher != null && templateRecipeWatcher.isActive();
    }

    @Override
    public void close() throws Exception {
        if (templateRecipeWatcher != null) {
            templateRecipeWatcher.shutdown();
        }
    }

    /**
     * Init template engine to find appropriate template by the template ID
     * 
     * @throws DesignObjectTemplateException
     */
    private static Configuration initFreemarkerConfiguration() throws DesignObjectTemplateException {

        // Loading the class runs its static initializer before any template can use it. A missing
        // class aborts construction.
        try {
            // Ensure the extension is initialized.
            Class.forName(ObjectTemplateXslExtension.class.getName());
        } catch (ClassNotFoundException e) {
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.FREEMARKER_CONFIG_ERROR, e,
                    "Failed to load '" + ObjectTemplateXslExtension.class.getName() + "': " + e.getMessage());
        }

        // FreeMarker templates are located through the context class loader, while XSL templates
        // are read through this class's loader; both must see RESOURCE_PATH.
        URL urlToTemplateDir = Thread.currentThread().getContextClassLoader()
                .getResource(TemplateConfiguration.RESOURCE_PATH);
        if (urlToTemplateDir == null) {
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.FREEMARKER_CONFIG_ERROR, "Cannot obtain URL from the resource path '"
                    + TemplateConfiguration.RESOURCE_PATH + "'.");
        }
        Configuration freemarkerCfg = new Configuration(CURRENT_VERSION);
        try {
            // File(URI) accepts only file: URIs, so the template directory must exist unpacked on
            // disk or construction fails.
            freemarkerCfg.setDirectoryForTemplateLoading(new File(urlToTemplateDir.toURI()));
        } catch (Exception e) {
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.FREEMARKER_CONFIG_ERROR, e,
                    "Failed setDirectoryForTemplateLoading to URL -  '" + urlToTemplateDir + "': " + e.getMessage());
        }
        freemarkerCfg.setDefaultEncoding("UTF-8");
        // Errors propagate to processTemplate, which wraps and reports them. FreeMarker's own
        // logging is off to avoid double reporting.
        freemarkerCfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        freemarkerCfg.setLogTemplateExceptions(false);
        // Unchecked exceptions from the data model arrive wrapped in TemplateException, so callers
        // see one exception type.
        freemarkerCfg.setWrapUncheckedExceptions(true);
        // A null loop variable inside #list is not looked up in outer scopes under the same name.
        freemarkerCfg.setFallbackOnNullLoopVariable(false);
        DefaultObjectWrapperBuilder defaultObjectWrapperBuilder = new DefaultObjectWrapperBuilder(CURRENT_VERSION);
        // Lets templates #list over any Iterable, not only Collections.
        defaultObjectWrapperBuilder.setIterableSupport(true);

        freemarkerCfg.setObjectWrapper(defaultObjectWrapperBuilder.build());
        // Templates log a field type they cannot render with <@unsupportedFieldTypeLogger field=... type=.../>.
        freemarkerCfg.setSharedVariable("unsupportedFieldTypeLogger", new UnsupportedFieldTypeLoggerDirective());
        return freemarkerCfg;
    }

    @VisibleForTesting
    static Path getRegistryPath(String resourceName) throws DesignObjectTemplateException {
        URL registryUrl = Thread.currentThread().getContextClassLoader().getResource(resourceName);
        if (registryUrl == null) {
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.FREEMARKER_CONFIG_BAD_REGISTRY_PATH,
                    "Cannot obtain URL from the directory with template recipes: '" + resourceName + "'.");
        }
        try {
            return Paths.get(registryUrl.toURI());
        } catch (Exception e) {
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.FREEMARKER_CONFIG_BAD_REGISTRY_PATH, e,
                    "Failed to create a File from URL -  '" + resourceName + "': " + e.getMessage());
        }
    }

    /**
     * Reads templates from a registry and register them.
     * 
     * @param gson
     *            The JSON parser
     * @param registryPath
     *            The file system representing the directory with templates
     *            recipes
     */
    private static Map<String, TemplateRecipeRegistry> initTemplateRegistry(Gson gson, Path registryPath) {
        File registryDirectory = registryPath.toFile();
        // The lowercase comparison accepts ".JSON" too; the fixed locale keeps the result
        // independent of the default locale.
        File[] registryFiles = registryDirectory
                .listFiles((dir, name) -> new File(dir, name).getName().toLowerCase(Locale.US)
                        .endsWith(TemplateConfiguration.REGISTRY_FILE_WITH_DELIMITER));

        Map<String, TemplateRecipeRegistry> recipePerFileNameMap = new HashMap<>();

        // listFiles gives null when the path is not a readable directory. An empty registry is
        // then returned and only a warning is logged.
        if (registryFiles != null) {
            for (File registryFile : registryFiles) {
                TemplateRecipeRegistry templateRecipeRegistry = loadTemplateRecipeRegistry(gson, registryFile);
                // A file that cannot be parsed is skipped, so one bad recipe does not stop the
                // rest from loading.
                if (templateRecipeRegistry != null) {
                    // Deletes are matched on this path string, so the watcher must build keys in
                    // the same form.
                    String fileKey = registryFile.getPath();
                    recipePerFileNameMap.put(fileKey, templateRecipeRegistry);
                    LOG.info("Register {}", templateRecipeRegistry);
                }
            }
        } else {
            LOG.warn("No template registry can be found in '{}'.", registryPath);
        }
        return recipePerFileNameMap;
    }

    /**
     * Loads JSON definition for the given template.
     * 
     * @param gson
     *            The parser used to read JSON file and create
     *            {@link TemplateRecipeRegistry}.
     * @param templateFile
     *            The file to process.
     * @return the {@link TemplateRecipeRegistry} loaded from the given
     *         templateFile. Return {@code null} if successful creation of the
     *         {@link TemplateRecipeRegistry} from the JSON definition was not
     *         possible.
     */
    private static TemplateRecipeRegistry loadTemplateRecipeRegistry(Gson gson, File templateFile) {
        // The file may vanish between listing and reading; null is returned instead of throwing.
        if (templateFile.exists()) {
            try (InputStream is = Files.newInputStream(templateFile.toPath())) {
                byte[] bytes = IOUtils.toByteArray(is);
                String jsonText = new String(bytes, StandardCharsets.UTF_8);
                return gson.fromJson(jsonText, TemplateRecipeRegistry.class);
            } catch (Exception e) {
                LOG.error("Cannot create TemplateRecipeRegistry from '{}': {}", templateFile, e.getMessage(), e);
                return null;
            }
        } else {
            LOG.error("Cannot find '{}' to load and register the recipe template.", templateFile);
            return null;
        }
    }

    private TransformerFactory initTransformerFactory() {
        // Use system property or service provider mechanism to get the
        // TransformerFactory
        TransformerFactory factory = TransformerFactory.newInstance();
        // A factory that rejects the feature is still used; the failure is only logged.
        try {
            factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, false);
        } catch (Exception e) {
            LOG.warn("Failed enabled the XSL feature '{}' of {}.",
                    javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, factory.toString(), e);
        }
        factory.setErrorListener(new TemplateConfiguration.XslErrorListener());
        // xsl:include and xsl:import hrefs resolve against RESOURCE_PATH and ignore the base URI,
        // so stylesheets reference each other by paths relative to the template root.
        factory.setURIResolver((href, base) -> resolveTemplateStream(href));
        return factory;
    }

    /**
     * Transforms the given input template via FreeMarker engine.
     * 
     * @param templateName
     *            The Freemarker template to apply.
     * @param bindings
     *            The Freemarker bindings exposed to the template.
     * @return The processed template as a string.
     * @throws DesignObjectTemplateException
     *             An error occurred while the template execution.
     */
    public String processTemplate(String templateName, Map<String, Object> bindings)
            throws DesignObjectTemplateException {
        // Null is rejected up front. All other failures, such as a missing template or a
        // processing error, come back wrapped with the template name.
        if (templateName == null) {
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.FREEMARKER_TEMPLATE_NAME_EMPTY, "The template name cannot be null");
        }
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            Writer out = new OutputStreamWriter(byteArrayOutputStream, StandardCharsets.UTF_8.name());
            // Uses FreeMarker's template cache; the name is relative to the RESOURCE_PATH
            // directory.
            Template template = freemarkerConfiguration.getTemplate(templateName);
            template.process(bindings, out);
            return byteArrayOutputStream.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.FREEMARKER_PROCESS_TEMPLATE_ERROR, e,
                    "Failed to process template '" + templateName + "': " + e.getMessage());
        }

    }

    /**
     * Transforms the given input template via XSL transformer.
     * 
     * @param templateName
     *            The XSL template to apply.
     * @param originalXml
     *            The XML to transform.
     * @param bindings
     *            The parameters passed to the XSL template.
     * @return The processed template as a string.
     * @throws DesignObjectTemplateException
     *             An error occurred while the template execution.
     */
    public String transform(String templateName, String originalXml, Map<String, Object> bindings)
            throws DesignObjectTemplateException {
        try (StringWriter sw = new StringWriter()) {
            // Runs with this class's loader as the thread's context loader, so lookups made
            // through it during the transform see this module's classes.
            return runInContext(this.getClass().getClassLoader(), () -> {
                // The stylesheet comes from templateName.
                StreamSource xmlSource = new StreamSource(new StringReader(originalXml));
                // A new Transformer is built per call because JAXP Transformers are not
                // thread-safe. The factory itself is shared.
                Transformer xslTransformer = initTransformer(templateName);
                // Each binding becomes a global stylesheet parameter, so keys must match xsl:param
                // names. A null value makes setParameter throw, which surfaces as
                // DesignObjectTemplateException.
                bindings.forEach(xslTransformer::setParameter);
                xslTransformer.transform(xmlSource, new StreamResult(sw));
                return sw.toString();
            });
        } catch (Exception e) {
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.XSL_TRANSFORM_ERROR, e,
                    "Failed to update the XML via '" + templateName + "' : " + e.getMessage());
        }
    }

    /**
     * Skips the swap when the loader is already current. Otherwise it restores the previous loader
     * even if the callable throws.
     */
    private static <T> T runInContext(ClassLoader newClassLoader, Callable<T> callable) throws Exception {
        Thread currentThread = Thread.currentThread();
        ClassLoader old = currentThread.getContextClassLoader();
        if (old == newClassLoader) {
            return callable.call();
        }
        currentThread.setContextClassLoader(newClassLoader);
        try {
            return callable.call();
        } finally {
            currentThread.setContextClassLoader(old);
        }
    }

    private Transformer initTransformer(String templateName) throws TransformerConfigurationException {
        Transformer transformer = transformerFactory.newTransformer(resolveTemplateStream(templateName));
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The namespaced key sets a 2-space indent for processors that understand it.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        return transformer;
    }

    /**
     * Resolves the input stream of the given template name.
     * 
     * @param templateName
     *            The relative path of the template.
     * @return A stream source for the given template.
     */
    private StreamSource resolveTemplateStream(String templateName) {
        // The name is appended as is: "a/b.xsl" becomes "appian/design-object-templates/a/b.xsl".
        String templatePath = TemplateConfiguration.RESOURCE_PATH + templateName;
        InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(templatePath);
        return new StreamSource(inputStream);
    }

    /**
     * Returns the template recipe registry by the recipe's identifier.
     * 
     * @param templateRecipeId
     *            The recipe identifier.
     * @return {@code TemplateRecipeRegistry} for the given identifier.
     *         {@code null} if no such recipe exists.
     */
    public TemplateRecipeRegistry getTemplateRecipeRegistry(TemplateRecipeId templateRecipeId) {
        // Lock-free read that may run while the watcher thread is updating the registry.
        return this.templateRecipeRegistryMap.get(templateRecipeId);
    }

    /**
     * Updates the registry with a new or modified recipe or removes a recipe
     * from the registry.
     * 
     * @param templateFile
     *            The recipe file to update the registry.
     * @param isDeleted
     *            {@code true} if the recipe was deleted, {@code false}
     *            otherwise.
     * @throws IOException
     *             Cannot read from the recipe file.
     */
    void registerTemplateRecipeFile(File templateFile, boolean isDeleted) throws IOException {
        String fileKey = templateFile.getPath();
        String fileExtension = FilenameUtils.getExtension(fileKey);
        // The match is exact and case-sensitive, unlike the startup scan, which lowercases names.
        if (!fileExtension.equals(TemplateConfiguration.REGISTRY_FILE_EXTENSION)) {
            return;
        }
        // A delete unregisters first, then falls through to the existence check, which only logs a
        // warning when the file is gone.
        if (isDeleted) {
            TemplateRecipeRegistry templateRecipeRegistry = removeTemplateRecipeRegistry(fileKey);
            if (templateRecipeRegistry != null) {
                LOG.info("Unregister {}", templateRecipeRegistry);
            }
        }
        if (templateFile.exists()) {
            try (InputStream is = Files.newInputStream(templateFile.toPath())) {
                byte[] bytes = IOUtils.toByteArray(is);
                String jsonText = new String(bytes, StandardCharsets.UTF_8);
                // Read and parse errors propagate to the watcher, which logs them. The previous
                // entry for this file stays registered, as it does for an empty file, which parses
                // to null.
                TemplateRecipeRegistry templateRecipeRegistry = gson.fromJson(jsonText, TemplateRecipeRegistry.class);
                if (templateRecipeRegistry == null) {
                    return;
                }
                addTemplateRecipeRegistry(fileKey, templateRecipeRegistry);
                LOG.info("Register {}", templateRecipeRegistry);
            }
        } else {
            LOG.warn("Cannot find '{}' to load and register the recipe template.", fileKey);
        }

    }

    private void addTemplateRecipeRegistry(String fileKey, TemplateRecipeRegistry templateRecipeRegistry) {
        // Both maps change under one lock so the file and id views stay paired. After
        // construction, templateFileMap is a plain HashMap touched only while holding this lock.
        // The id that the file registered before is dropped, should the file now declare another.
        synchronized (templateFileMap) {
            TemplateRecipeRegistry previousRegistry = templateFileMap.put(fileKey, templateRecipeRegistry);
            if (previousRegistry != null) {
                templateRecipeRegistryMap.remove(previousRegistry.getTemplateRecipeId(), previousRegistry);
            }
            templateRecipeRegistryMap.put(templateRecipeRegistry.getTemplateRecipeId(), templateRecipeRegistry);
        }
    }

    private TemplateRecipeRegistry removeTemplateRecipeRegistry(String fileKey) {
        TemplateRecipeRegistry templateRecipeRegistry;
        synchronized (templateFileMap) {
            // The id comes from the file's own entry, so a deleted file removes the recipe it
            // registered.
            templateRecipeRegistry = templateFileMap.remove(fileKey);
            if (templateRecipeRegistry != null) {
                this.templateRecipeRegistryMap.remove(templateRecipeRegistry.getTemplateRecipeId());
            }
        }
        return templateRecipeRegistry;
    }

    /**
     * error and fatalError rethrow so the transform fails; warnings are only logged.
     */
    static class XslErrorListener implements ErrorListener {
        @Override
        public void warning(TransformerException error) {
            String warning = error.getMessage();
            // Warnings mentioning accessExternalDTD are dropped; all others are logged.
            if (!warning.contains(TemplateConfiguration.IGNORED_WARNING)) {
                LOG.warn(error.getMessage());
            }
        }

        @Override
        public void error(TransformerException error) throws TransformerException {
            LOG.error(error.getMessage());
            throw error;
        }

        @Override
        public void fatalError(TransformerException error) throws TransformerException {
            LOG.error(error.getMessage());
            throw error;
        }
    }
}

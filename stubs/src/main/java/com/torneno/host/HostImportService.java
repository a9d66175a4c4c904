package com.torneno.host;

import com.torneno.objecttemplates.AeModuleDelegator;
import com.torneno.objecttemplates.DesignObjectTemplateResult;
import com.torneno.objecttemplates.IdAndUuid;
import com.torneno.objecttemplates.TemplateError;
import com.torneno.objecttemplates.TemplateObjectXml;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for the host's import of design object XMLs, which the host hands to the module as its
 * {@link AeModuleDelegator}. The root element of each XML carries the object's {@code uuid},
 * {@code name} and optional {@code description}; an APPLICATION's root also carries
 * {@code prefix} and {@code urlIdentifier}. The other attributes of the root, and its child elements
 * that list texts or hold only attributes, become the object's properties. The XMLs are checked
 * first and stored only if all of them are valid: then each object is put in the application (the
 * given one, or the APPLICATION the same import creates).
 */
public class HostImportService implements AeModuleDelegator {
  static final String INVALID_XML = "IX_INVALID_XML";
  static final String NO_APPLICATION = "IX_NO_APPLICATION";
  static final String NAME_IN_USE = "IX_NAME_IN_USE";

  private final HostStore store;

  public HostImportService(HostStore store) {
    this.store = store;
  }

  @Override
  public DesignObjectTemplateResult importTemplateXmls(Collection<TemplateObjectXml> templateObjectXmls, String appUuid) {
    synchronized (store) {
      List<TemplateError> errors = new ArrayList<>();
      List<Parsed> parsed = new ArrayList<>();
      for (TemplateObjectXml templateObjectXml : templateObjectXmls) {
        try {
          parsed.add(new Parsed(templateObjectXml, parse(templateObjectXml.getXmlContent())));
        } catch (Exception e) {
          errors.add(new TemplateError(INVALID_XML, "The XML of the " + templateObjectXml.getObjectType() + " ["
              + templateObjectXml.getUuid() + "] cannot be read: " + e.getMessage()));
        }
      }
      String newAppUuid = parsed.stream().filter(p -> p.xml.getObjectType() == TemplateRecipe.ObjectType.APPLICATION)
          .map(Parsed::uuid).findFirst().orElse(null);
      String targetAppUuid = appUuid != null ? appUuid : newAppUuid;
      if (targetAppUuid == null || (newAppUuid == null && !store.findApplication(targetAppUuid).isPresent())) {
        errors.add(new TemplateError(NO_APPLICATION, "There is no application [" + targetAppUuid + "] to import into."));
      }
      parsed.stream().filter(p -> p.xml.getObjectStatus() == RecipeObject.ObjectStatus.NEW).forEach(p -> checkName(p, errors));

      DesignObjectTemplateResult.DesignObjectTemplateResultBuilder result =
          new DesignObjectTemplateResult.DesignObjectTemplateResultBuilder();
      if (!errors.isEmpty()) {
        errors.forEach(result::addError);
        return result.setSuccess(false)
            .setImportMessages(errors.stream().map(TemplateError::toString).collect(Collectors.joining("\n")))
            .build();
      }
      for (Parsed p : parsed) {
        result.addGenerationResult(p.xml.getObjectType(), save(p, targetAppUuid));
      }
      return result.setImportMessages("Imported " + parsed.size() + " objects into [" + targetAppUuid + "]").build();
    }
  }

  private void checkName(Parsed p, List<TemplateError> errors) {
    String type = p.xml.getObjectType().name();
    boolean taken = store.getObjects().stream().anyMatch(object -> object.type.equals(type)
        && object.name.equalsIgnoreCase(p.name()) && !object.uuid.equals(p.uuid()));
    if (taken) {
      errors.add(new TemplateError(NAME_IN_USE, "The name [" + p.name() + "] of the " + type + " is already in use."));
    }
  }

  @SuppressWarnings("unchecked")
  private IdAndUuid save(Parsed p, String appUuid) {
    Map<String, Object> properties = propertiesOf(p.root);
    if (p.xml.getObjectType() == TemplateRecipe.ObjectType.APPLICATION) {
      HostStore.StoredApplication application = new HostStore.StoredApplication();
      application.uuid = p.uuid();
      application.name = p.name();
      application.prefix = p.root.getAttribute("prefix");
      application.urlIdentifier = p.root.getAttribute("urlIdentifier");
      application.description = p.root.getAttribute("description");
      Object defaultObjects = properties.get("defaultObjects");
      if (defaultObjects instanceof Map) {
        application.defaultObjects.putAll((Map<String, String>) defaultObjects);
      }
      store.saveApplication(application);
    }
    HostStore.StoredObject object = new HostStore.StoredObject();
    object.id = store.findApplication(p.uuid()).map(app -> app.id).orElse(null);
    object.type = p.xml.getObjectType().name();
    object.uuid = p.uuid();
    object.name = p.name();
    object.description = p.root.getAttribute("description");
    object.xml = p.xml.getXmlContent();
    object.properties.putAll(properties);
    if (p.xml.getObjectType() != TemplateRecipe.ObjectType.APPLICATION) {
      object.applications.add(appUuid);
    }
    HostStore.StoredObject stored = store.saveObject(object);
    return new IdAndUuid(stored.id, stored.uuid);
  }

  /**
   * The root's attributes other than uuid, name and description; each child that lists texts, as a
   * list; each child that holds only attributes, as a map; for a child whose items have names, the
   * names too, under "instanceProperties" for the fields of a data type.
   */
  private static Map<String, Object> propertiesOf(Element root) {
    Map<String, Object> properties = new LinkedHashMap<>();
    NamedNodeMap attributes = root.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      Node attribute = attributes.item(i);
      if (!List.of("uuid", "name", "description").contains(attribute.getNodeName())) {
        properties.put(attribute.getNodeName(), attribute.getNodeValue());
      }
    }
    for (Element child : elements(root)) {
      List<Element> items = elements(child);
      if (items.isEmpty()) {
        Map<String, String> values = new LinkedHashMap<>();
        NamedNodeMap childAttributes = child.getAttributes();
        for (int i = 0; i < childAttributes.getLength(); i++) {
          values.put(childAttributes.item(i).getNodeName(), childAttributes.item(i).getNodeValue());
        }
        properties.put(child.getTagName(), values);
      } else if (items.stream().allMatch(item -> !item.hasAttributes())) {
        properties.put(child.getTagName(), items.stream().map(Element::getTextContent).collect(Collectors.toList()));
      } else if ("fields".equals(child.getTagName())) {
        properties.put("instanceProperties", items.stream().map(item -> item.getAttribute("name")).collect(Collectors.toList()));
      }
    }
    return properties;
  }

  private static List<Element> elements(Element parent) {
    List<Element> children = new ArrayList<>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element) {
        children.add((Element) node);
      }
    }
    return children;
  }

  private static Element parse(String xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
  }

  private static final class Parsed {
    private final TemplateObjectXml xml;
    private final Element root;

    private Parsed(TemplateObjectXml xml, Element root) {
      this.xml = xml;
      this.root = root;
    }

    private String uuid() {
      String uuid = root.getAttribute("uuid");
      return uuid.isEmpty() ? String.valueOf(xml.getUuid()) : uuid;
    }

    private String name() {
      return root.getAttribute("name");
    }
  }
}

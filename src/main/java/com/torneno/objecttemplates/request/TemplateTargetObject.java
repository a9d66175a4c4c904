/*
 * Describes the design object a template targets: identity, names, type, a field map,
 * relationships, group lists and free-form extra properties. Instances are made only through the
 * nested builder, whose values the private constructor takes over once. Field values may be
 * collections of TemplateField, which getTemplateFieldByProperty searches by one property value.
 * equals, hashCode and toString cover identity, names, type, fields, relationships, description
 * and extra properties, but none of the three group lists.
 */
package com.torneno.objecttemplates.request;

import com.torneno.objecttemplates.data.TemplateField;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class TemplateTargetObject {
   private final String uuid;
   private final String name;
   private final String namespace;
   private final String pluralNameWithoutPrefix;
   private final TemplateRecipe.ObjectType objectType;
   private final Map<String, Object> fields;
   private final List<Map<String, Object>> relationships;
   private final List<String> adminGroups;
   private final List<String> editorGroups;
   private final List<String> readerGroups;
   private final Map<String, Object> additionalProperties;
   private final String description;

   /**
    * The relationship list, group lists and property map are taken from the builder by reference,
    * so adding to the builder after build() also changes objects already built from it.
    */
   private TemplateTargetObject(TemplateTargetObjectBuilder builder) {
      this.uuid = builder.uuid;
      this.name = builder.name;
      this.namespace = builder.namespace;
      this.pluralNameWithoutPrefix = builder.pluralNameWithoutPrefix;
      this.objectType = builder.objectType;
      this.fields = builder.fields;
      this.relationships = builder.relationships;
      this.adminGroups = builder.adminGroupUuids;
      this.editorGroups = builder.editorGroupUuids;
      this.readerGroups = builder.readerGroupUuids;
      this.additionalProperties = builder.additionalProperties;
      this.description = builder.description;
   }

   public String getUuid() {
      return uuid;
   }

   public String getName() {
      return name;
   }

   public String getPluralNameWithoutPrefix() {
      return pluralNameWithoutPrefix;
   }

   public TemplateRecipe.ObjectType getObjectType() {
      return objectType;
   }

   public Map<String, Object> getFields() {
      return fields;
   }

   public List<Map<String, Object>> getRelationships() {
      return relationships;
   }

   public List<String> getAdminGroups() {
      return adminGroups;
   }

   public List<String> getEditorGroups() {
      return editorGroups;
   }

   public List<String> getReaderGroups() {
      return readerGroups;
   }

   public Object getAdditionalProperty(String propertyName) {
      // Returns null both when the property was never added and when it was added with a null
      // value, since HashMap allows null values.
      return additionalProperties.get(propertyName);
   }

   public String getNamespace() {
      return namespace;
   }

   public String getDescription() {
      return description;
   }

   /**
    * Finds the first TemplateField in the collection stored under fieldKey whose property
    * propertyName equals propertyValue. Returns null when the key is absent, its value is not a
    * Collection, or no element matches. For example, with fieldKey "columns" holding fields whose
    * name property is "id" and "title", searching name for "title" returns the second field.
    */
   public Object getTemplateFieldByProperty(String fieldKey, String propertyName, Object propertyValue) {
      Object field = null;
      if (fields != null) {
         Object fieldValue = fields.get(fieldKey);
         if (fieldValue instanceof Collection<?>) {
            Collection<TemplateField> templateFields = (Collection<TemplateField>) fieldValue;
            field = templateFields.stream().filter(templateField -> {
               Object fieldPropertyValue = templateField.getProperties().get(propertyName);
               // propertyValue is the receiver, so a field that lacks the property gives null from
               // get and does not match.
               return propertyValue.equals(fieldPropertyValue);
            }).findFirst().orElse(null);
         }
      }
      return field;
   }

   @Override
   public String toString() {
      // Prints the plural name under the label pluralNameWithoutAppPrefix and leaves out the group
      // lists.
      return "TemplateTargetObject{" + "uuid='" + uuid + '\'' + ", name='" + name + '\'' + ", namespace=" + namespace
         + ", pluralNameWithoutAppPrefix='" + pluralNameWithoutPrefix + '\'' + ", objectType=" + objectType + ", fields=" + fields
         + ", relationships=" + relationships + ", additionalProperties=" + additionalProperties + ", description=" + description + '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      TemplateTargetObject that = (TemplateTargetObject) o;
      // Group lists are not compared, so two objects that differ only in their groups are equal.
      return Objects.equals(uuid, that.uuid) && Objects.equals(name, that.name) && Objects.equals(namespace, that.namespace)
         && Objects.equals(pluralNameWithoutPrefix, that.pluralNameWithoutPrefix) && objectType == that.objectType && Objects.equals(fields,
         that.fields) && Objects.equals(relationships, that.relationships) && Objects.equals(description, that.description) && Objects.equals(
         additionalProperties, that.additionalProperties);
   }

   @Override
   public int hashCode() {
      // Hashes exactly the fields that equals compares, so equal objects get equal hash codes.
      return Objects.hash(uuid, name, namespace, pluralNameWithoutPrefix, objectType, fields, relationships, description,
         additionalProperties);
   }

   public static class TemplateTargetObjectBuilder {
      private String uuid;
      private String name;
      private String namespace;
      private String description;
      private String pluralNameWithoutPrefix;
      private TemplateRecipe.ObjectType objectType;
      /**
       * Starts empty; fields() replaces it rather than merging, so calling fields() twice keeps
       * only the second map.
       */
      private Map<String, Object> fields = Collections.emptyMap();
      private final List<Map<String, Object>> relationships = new ArrayList<>();
      private final List<String> adminGroupUuids = new ArrayList<>();
      private final List<String> editorGroupUuids = new ArrayList<>();
      private final List<String> readerGroupUuids = new ArrayList<>();
      private final Map<String, Object> additionalProperties = new HashMap<>();

      public TemplateTargetObjectBuilder uuid(String uuid) {
         this.uuid = uuid;
         return this;
      }

      public TemplateTargetObjectBuilder description(String description) {
         this.description = description;
         return this;
      }

      public TemplateTargetObjectBuilder namespace(String namespace) {
         this.namespace = namespace;
         return this;
      }

      public TemplateTargetObjectBuilder name(String name) {
         this.name = name;
         return this;
      }

      public TemplateTargetObjectBuilder pluralNameWithoutPrefix(String pluralNameWithoutPrefix) {
         this.pluralNameWithoutPrefix = pluralNameWithoutPrefix;
         return this;
      }

      public TemplateTargetObjectBuilder objectType(TemplateRecipe.ObjectType objectType) {
         this.objectType = objectType;
         return this;
      }

      public TemplateTargetObjectBuilder fields(Map<String, Object> fields) {
         // ImmutableMap.copyOf takes a snapshot, so later edits to the caller's map are not seen.
         // It throws NullPointerException for null keys or values.
         this.fields = ImmutableMap.copyOf(fields);
         return this;
      }

      /**
       * Appends, so relationships accumulate across calls in call order and duplicates are kept.
       */
      public TemplateTargetObjectBuilder addRelationship(Map<String, Object> relationship) {
         this.relationships.add(relationship);
         return this;
      }

      /**
       * Adds every element of groups to the end of the admin list; the editor and reader methods
       * work the same way and also accumulate across calls.
       */
      public TemplateTargetObjectBuilder addAdminGroups(List<String> groups) {
         this.adminGroupUuids.addAll(groups);
         return this;
      }

      public TemplateTargetObjectBuilder addEditorGroups(List<String> groups) {
         this.editorGroupUuids.addAll(groups);
         return this;
      }

      public TemplateTargetObjectBuilder addReaderGroups(List<String> groups) {
         this.readerGroupUuids.addAll(groups);
         return this;
      }

      public TemplateTargetObjectBuilder addAdditionalProperties(String propertyName, Object propertyValue) {
         // A repeated propertyName overwrites the earlier value.
         this.additionalProperties.put(propertyName, propertyValue);
         return this;
      }

      public TemplateTargetObject build() {
         return new TemplateTargetObject(this);
      }
   }
}

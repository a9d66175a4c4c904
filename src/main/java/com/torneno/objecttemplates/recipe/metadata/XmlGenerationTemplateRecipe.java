/*
 * Builds and holds the XML generation recipe objects of one template recipe, grouped by object
 * type. Both constructors fill the same enum-keyed map. One starts from raw metadata maps grouped
 * by type and turns each type's list into recipe objects through TemplateBusinessModel. The other
 * wraps the recipe objects already held by a TemplateRecipeMetadata. Each object is wrapped
 * together with a recipe id, types with no objects get no entry, and after construction the map is
 * only read through getRecipeMetadata.
 */
package com.torneno.objecttemplates.recipe.metadata;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.request.TemplateRecipeId;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class XmlGenerationTemplateRecipe implements TemplateRecipe<XmlGenerationRecipeObject> {

   private final TemplateRecipeId templateRecipeId;

   private final Map<ObjectType, List<XmlGenerationRecipeObject>> generationRecipeMap;

   public XmlGenerationTemplateRecipe(TemplateRecipeId templateRecipeId, Map<ObjectType, List<Map<String, Object>>> metadata)
      throws DesignObjectTemplateException {
      this.templateRecipeId = templateRecipeId;
      generationRecipeMap = convertToXmlGenerationRecipeObject(templateRecipeId, metadata);
   }

   public XmlGenerationTemplateRecipe(TemplateRecipeId templateRecipeId, TemplateRecipeMetadata templateRecipeMetadata)
      throws DesignObjectTemplateException {
      this.templateRecipeId = templateRecipeId;
      // Objects are wrapped with templateRecipeMetadata.getId(), not with the id passed in, while
      // getId() still reports the passed-in id.
      generationRecipeMap = convertToXmlGenerationRecipeObject(templateRecipeMetadata);
   }

   private static Map<ObjectType, List<XmlGenerationRecipeObject>> convertToXmlGenerationRecipeObject(
      TemplateRecipeMetadata templateRecipeMetadata) throws DesignObjectTemplateException {
      Map<ObjectType, List<TemplateRecipeObject>> templateRecipeMap = templateRecipeMetadata.getRecipeMetadata();
      // EnumMap keeps entries in ObjectType declaration order, whatever order the input map had.
      Map<ObjectType, List<XmlGenerationRecipeObject>> recipeMap = new EnumMap<>(ObjectType.class);
      for (Map.Entry<ObjectType, List<TemplateRecipeObject>> objectTypeEntry : templateRecipeMap.entrySet()) {
         List<TemplateRecipeObject> objects = objectTypeEntry.getValue();
         // Null or empty lists are skipped, so the result has keys only for types with at least
         // one object.
         if (objects != null && !objects.isEmpty()) {
            List<XmlGenerationRecipeObject> generationMetadata = new ArrayList<>();
            for (TemplateRecipeObject templateRecipeObject : objects) {
               generationMetadata.add(new XmlGenerationRecipeObject(templateRecipeMetadata.getId(), templateRecipeObject));
            }
            recipeMap.put(objectTypeEntry.getKey(), generationMetadata);
         }
      }
      return recipeMap;
   }

   private static Map<ObjectType, List<XmlGenerationRecipeObject>> convertToXmlGenerationRecipeObject(TemplateRecipeId templateRecipeId,
      Map<ObjectType, List<Map<String, Object>>> metadata) throws DesignObjectTemplateException {
      Map<ObjectType, List<XmlGenerationRecipeObject>> recipeMap = new EnumMap<>(ObjectType.class);
      // Walks every enum constant instead of the input map's keys; for a type absent from the
      // input, metadata.get(type) yields null and that null is handed to
      // populateRecipeMetadataByType.
      for (ObjectType type : ObjectType.values()) {
         List<TemplateRecipeObject> typeMetadata = TemplateBusinessModel.populateRecipeMetadataByType(type, metadata.get(type));
         // A type whose converted list is empty gets no entry, matching the other converter.
         if (!typeMetadata.isEmpty()) {
            List<XmlGenerationRecipeObject> generationMetadata = new ArrayList<>();
            for (TemplateRecipeObject templateRecipeObject : typeMetadata) {
               generationMetadata.add(new XmlGenerationRecipeObject(templateRecipeId.getRecipeId(), templateRecipeObject));
            }
            recipeMap.put(type, generationMetadata);
         }
      }
      return recipeMap;
   }

   @Override
   public String getId() {
      return templateRecipeId.getRecipeId();
   }

   @Override
   public Map<ObjectType, List<XmlGenerationRecipeObject>> getRecipeMetadata() {
      // Returns the stored map itself, so callers see the same lists this object holds.
      return generationRecipeMap;
   }
}

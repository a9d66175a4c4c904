/*
 * Identifies a template recipe by string id and integer version, serialized by Gson under the keys
 * id and version.
 */
package com.torneno.objecttemplates.request;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class TemplateRecipeId {
   @SerializedName("id")
   private String recipeId;

   @SerializedName("version")
   private int versionId;

   public TemplateRecipeId(String recipeId, int versionId) {
      this.recipeId = recipeId;
      this.versionId = versionId;
   }

   public int getVersionId() {
      return versionId;
   }

   public String getRecipeId() {
      return recipeId;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      TemplateRecipeId that = (TemplateRecipeId) o;
      // Both parts must match: id "a" with version 1 differs from id "a" with version 2.
      return Double.compare(that.versionId, versionId) == 0 && recipeId.equals(that.recipeId);
   }

   @Override
   public int hashCode() {
      // Uses the same two fields as equals, so instances can serve as hash map keys.
      return Objects.hash(recipeId, versionId);
   }

   @Override
   public String toString() {
      return "TemplateRecipeId{" +
         "recipeId='" + recipeId + '\'' +
         ", versionId=" + versionId +
         '}';
   }
}

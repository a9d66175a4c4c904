/*
 * Immutable value describing an application a template is applied to, with key-name constants for
 * its text values and equality over all six fields.
 */
package com.torneno.objecttemplates.request;

import java.util.Objects;

public class TemplateApplication {
   /**
    * Key names for the uuid, name, prefix, url and description values; the boolean flag has no key
    * constant.
    */
   public static final String APP_UUID_KEY = "uuid";
   public static final String APP_NAME_KEY = "name";
   public static final String APP_PREFIX_KEY = "prefix";
   public static final String APP_URL_KEY = "url";
   public static final String APP_DESCRIPTION_KEY = "description";

   private final String uuid;
   private final String name;
   private final String prefix;
   private final String url;
   private final String description;
   private final boolean isTargetApplication;

   public TemplateApplication(String uuid, String name, String prefix, String url, String description, boolean isTargetApplication) {
      this.uuid = uuid;
      this.name = name;
      this.prefix = prefix;
      this.url = url;
      this.description = description;
      this.isTargetApplication = isTargetApplication;
   }

   public String getUuid() {
      return uuid;
   }

   public String getPrefix() {
      return prefix;
   }

   public String getName() {
      return name;
   }

   public String getUrl() {
      return url;
   }

   public String getDescription() {
      return description;
   }

   public boolean isTargetApplication() {
      return isTargetApplication;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      TemplateApplication that = (TemplateApplication) o;
      // Equal only when the flag matches and all five strings match, with null counting as equal
      // to null.
      return isTargetApplication == that.isTargetApplication && Objects.equals(uuid, that.uuid) && Objects.equals(name, that.name)
         && Objects.equals(prefix, that.prefix) && Objects.equals(url, that.url) && Objects.equals(description, that.description);
   }

   @Override
   public int hashCode() {
      // Hashes the same six fields that equals compares, so equal instances hash alike; the
      // different argument order does not affect that.
      return Objects.hash(uuid, name, description, prefix, url, isTargetApplication);
   }
}

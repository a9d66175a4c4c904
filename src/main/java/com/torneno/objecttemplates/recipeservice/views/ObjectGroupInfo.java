package com.torneno.objecttemplates.recipeservice.views;

import java.util.ArrayList;
import java.util.List;

/**
 * One object group of a recipe view: its display texts and the ids of the recipe objects in it.
 */
public class ObjectGroupInfo {
  private final String name;
  private final String description;
  private final String link;
  private final String icon;
  private final List<String> recipeObjectIds = new ArrayList<>();

  public ObjectGroupInfo(String name, String description, String link, String icon) {
    this.name = name;
    this.description = description;
    this.link = link;
    this.icon = icon;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getLink() {
    return link;
  }

  public String getIcon() {
    return icon;
  }

  /**
   * The group's own list, so callers add ids to it.
   */
  public List<String> getRecipeObjectIds() {
    return recipeObjectIds;
  }
}

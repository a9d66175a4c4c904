package com.torneno.objecttemplates.recipeservice.views;

import java.util.List;

/**
 * Represents an Object Group in a Template Recipe.
 */
public interface ObjectGroupView {
  String getSummaryTitle();

  String getSummaryObjectStatsInstructions();

  String getSummaryCreateObjectsInstructions();

  /**
   * ObjectGroupInfo sits in this same package, so no import is needed.
   */
  List<ObjectGroupInfo> getObjectGroupInfos();
}

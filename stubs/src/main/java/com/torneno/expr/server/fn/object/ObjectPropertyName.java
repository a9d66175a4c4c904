package com.torneno.expr.server.fn.object;

/**
 * Stand-in for the host's design object properties that object queries filter on and fetch.
 */
public enum ObjectPropertyName {
  NAME("name"),
  DESCRIPTION("description"),
  UUID("uuid"),
  ID("id"),
  TYPE_ID("typeId"),
  CAN_EDIT("canEdit"),
  CAN_ADMIN("canAdmin"),
  IS_CURRENT_VERSION("isCurrentVersion"),
  PUBLISHED("published"),
  RETURN_TYPE("returnType"),
  NS("namespace"),
  INSTANCE_PROPERTIES("instanceProperties"),
  ENTITIES_NAME("entitiesName"),
  ENTITIES_UUID("entitiesUuid"),
  ENTITIES_TYPE_REF("entitiesTypeRef"),
  PARENT_UUID("parentUuid");

  private final String parameterName;

  ObjectPropertyName(String parameterName) {
    this.parameterName = parameterName;
  }

  public String getParameterName() {
    return parameterName;
  }
}

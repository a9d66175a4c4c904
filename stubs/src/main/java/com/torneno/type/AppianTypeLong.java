package com.torneno.type;

import com.torneno.core.expr.portable.Type;

/**
 * Stand-in for the host's type ids as Long constants.
 */
public final class AppianTypeLong {
  public static final Long APPLICATION = Type.APPLICATION.getTypeId();
  public static final Long GROUP = Type.GROUP.getTypeId();
  public static final Long FOLDER = Type.FOLDER.getTypeId();
  public static final Long KNOWLEDGE_CENTER = Type.KNOWLEDGE_CENTER.getTypeId();
  public static final Long RULE_FOLDER = Type.RULE_FOLDER.getTypeId();
  public static final Long PROCESS_MODEL_FOLDER = Type.PROCESS_MODEL_FOLDER.getTypeId();
  public static final Long INTERFACE = Type.INTERFACE.getTypeId();
  public static final Long CONTENT_FREEFORM_RULE = Type.CONTENT_FREEFORM_RULE.getTypeId();
  public static final Long CONTENT_CONSTANT = Type.CONTENT_CONSTANT.getTypeId();
  public static final Long DECISION = Type.DECISION.getTypeId();
  public static final Long OUTBOUND_INTEGRATION = Type.OUTBOUND_INTEGRATION.getTypeId();
  public static final Long CONNECTED_SYSTEM = Type.CONNECTED_SYSTEM.getTypeId();
  public static final Long PROCESS_MODEL = Type.PROCESS_MODEL.getTypeId();
  public static final Long DATATYPE = Type.DATATYPE.getTypeId();
  public static final Long DATA_STORE = Type.DATA_STORE.getTypeId();
  public static final Long RECORD_TYPE_ID = Type.RECORD_TYPE_ID.getTypeId();
  public static final Long SITE = Type.SITE.getTypeId();
  public static final Long WEB_API = Type.WEB_API.getTypeId();
  public static final Long TEMPO_REPORT = Type.TEMPO_REPORT.getTypeId();
  public static final Long TASK_REPORT = Type.TASK_REPORT.getTypeId();

  private AppianTypeLong() {
  }
}

package com.torneno.record.domain;

import com.torneno.host.HostStore;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.security.acl.ProvidesRoleMapEntries;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.security.acl.Roles;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's read-only record type definition, read from the host state.
 */
public class ReadOnlyRecordTypeDefinition extends SupportsReadOnlyReplicatedRecordType {

  public ReadOnlyRecordTypeDefinition(HostStore.StoredRecordType recordType) {
    super(recordType);
  }

  public String getTitleExpr() {
    return recordType.titleExpr;
  }

  public String getListViewTemplateExpr() {
    return recordType.listViewTemplateExpr;
  }

  public RecordLayoutConfig getLayoutType() {
    return recordType.layoutType == null ? null : RecordLayoutConfig.valueOf(recordType.layoutType);
  }

  public ReadOnlyRecordSource getReadOnlyRecordSource() {
    return getSourceConfiguration();
  }

  public ImmutableList<ReadOnlyRelatedAction> getRelatedActionCfgsReadOnly() {
    return recordType.relatedActions.stream().map(ReadOnlyRelatedAction::new).collect(ImmutableList.toImmutableList());
  }

  public List<String> getRecordLevelSecurityCfgsReadOnly() {
    return recordType.recordLevelSecurity;
  }

  /** The groups and users of each record type role. */
  public ProvidesRoleMapEntries getRoleMapEntryProvider() {
    Map<Role, RoleMapEntry> entries = new LinkedHashMap<>();
    recordType.roleMap.forEach((roleName, members) -> {
      Role role = Roles.get(roleName);
      if (role != null) {
        entries.put(role, new RoleMapEntry(members.getOrDefault("groups", Collections.emptyList()),
            members.getOrDefault("users", Collections.emptyList())));
      }
    });
    return new ProvidesRoleMapEntries(entries);
  }
}

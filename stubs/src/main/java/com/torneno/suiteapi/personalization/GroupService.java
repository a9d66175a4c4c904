package com.torneno.suiteapi.personalization;

import com.torneno.host.HostStore;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for the host's group service: a search of the groups of the host state.
 */
public class GroupService {
  private final HostStore store;

  public GroupService(HostStore store) {
    this.store = store;
  }

  /** The groups that match, sorted by id or name, from the start index; a negative count gives all. */
  public ResultPage findGroupsPaging(GroupSearch search, boolean includeDeactivated, int startIndex, int batchSize, int sortBy,
      int sortOrder) {
    Comparator<Group> order = sortBy == Group.SORT_BY_NAME ? Comparator.comparing(Group::getGroupName) : Comparator.comparing(Group::getId);
    List<Group> groups = store.getObjects().stream().filter(object -> "GROUP".equals(object.type) && search.matches(object.name))
        .map(object -> new Group(object.id, object.name))
        .sorted(sortOrder == Constants.SORT_ORDER_ASCENDING ? order : order.reversed())
        .collect(Collectors.toList());
    List<Group> page = groups.subList(Math.min(startIndex, groups.size()),
        batchSize < 0 ? groups.size() : Math.min(groups.size(), startIndex + batchSize));
    return new ResultPage(page.toArray(new Group[0]));
  }
}

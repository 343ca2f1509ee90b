/*
 * Indexes group views by name and by id, then turns an article's group names into a group and
 * subgroup pair. When two groups share a name, the later one in the list stays in the name index.
 * Resolution returns at the first known name whose parent is also known; otherwise it falls back
 * to the first parentless group with a sort order, then the first parentless one without, then the
 * first non-blank name as given.
 */
package bg.market.purchase.ordering;

import bg.market.purchase.client.ProductServiceClient.GroupView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class GroupPlaces {

  static final GroupPlaces UNKNOWN = new GroupPlaces(List.of());

  /**
   * {@code null} = групата или подгрупата не е известна.
   */
  record Place(String group, String subgroup) {}

  private final Map<String, GroupView> byName = new HashMap<>();
  private final Map<UUID, GroupView> byId = new HashMap<>();

  GroupPlaces(List<GroupView> groups) {
    for (GroupView group : groups == null ? List.<GroupView>of() : groups) {
      if (group == null || group.name() == null) {
        continue;
      }
      byName.put(group.name(), group);
      if (group.id() != null) {
        byId.put(group.id(), group);
      }
    }
  }

  /**
   * {@code false} = дървото не е прочетено, а не "няма групи".
   */
  boolean known() {
    return !byName.isEmpty();
  }

  /**
   * @param names имената на групите на артикула
   */
  Place of(List<String> names) {
    if (names == null || names.isEmpty()) {
      return new Place(null, null);
    }
    String top = null;
    String leaf = null;
    String raw = null;
    for (String name : names) {
      if (name == null || name.isBlank()) {
        continue;
      }
      raw = raw == null ? name : raw;
      GroupView group = byName.get(name);
      if (group == null) {
        continue;
      }
      // Only groups with a non-null id are in byId, so a parent without an id counts as unknown
      // here.
      GroupView parent = group.parentId() == null ? null : byId.get(group.parentId());
      if (parent != null) {
        return new Place(parent.name(), group.name());
      }
      // Без родител: предпочита се групата с номер за подредба.
      if (group.sortOrder() != null) {
        top = top == null ? group.name() : top;
      } else {
        leaf = leaf == null ? group.name() : leaf;
      }
    }
    // Example: names [A, B] where A is not indexed and B is parentless without a sort order gives
    // Place(B, null); if neither is indexed, Place(A, null).
    return new Place(top != null ? top : leaf != null ? leaf : raw, null);
  }
}

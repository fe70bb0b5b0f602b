// Stand-in for the social category tree, in memory: categories with their parent.
package io.meeds.social.category.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class CategoryService {

  /** Parent id by category id, 0 for a root. */
  private final Map<Long, Long> parents = new ConcurrentHashMap<>();

  private final AtomicLong      ids     = new AtomicLong();

  public long createCategory(long parentId) {
    long id = ids.incrementAndGet();
    parents.put(id, parentId);
    return id;
  }

  /** The descendants of a category down to the depth, breadth first; a limit of 0 or less reads them all. */
  public List<Long> getSubcategoryIds(long categoryId, long offset, long limit, long depth) {
    List<Long> found = new ArrayList<>();
    List<Long> level = List.of(categoryId);
    for (long d = 0; d < depth && !level.isEmpty(); d++) {
      List<Long> parentsOfLevel = level;
      level = parents.entrySet()
                     .stream()
                     .filter(e -> parentsOfLevel.contains(e.getValue()))
                     .map(Map.Entry::getKey)
                     .sorted()
                     .toList();
      found.addAll(level);
    }
    return found.stream().skip(offset).limit(limit > 0 ? limit : Long.MAX_VALUE).toList();
  }
}

// Stand-in for the social category links, in memory: which objects are filed in which categories.
package io.meeds.social.category.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import io.meeds.social.category.model.CategoryObject;

public class CategoryLinkService {

  private final Map<Long, Set<CategoryObject>> links = new ConcurrentHashMap<>();

  public void link(long categoryId, CategoryObject object) {
    links.computeIfAbsent(categoryId, id -> ConcurrentHashMap.newKeySet()).add(object);
  }

  public void unlink(long categoryId, CategoryObject object) {
    links.getOrDefault(categoryId, Set.of()).removeIf(o -> same(o, object));
  }

  /** The objects of these types filed in the category; a limit of 0 or less reads them all. */
  public List<CategoryObject> getLinkedObjects(long categoryId, List<String> objectTypes, int offset, int limit) {
    return links.getOrDefault(categoryId, Set.of())
                .stream()
                .filter(o -> objectTypes.contains(o.getType()))
                .skip(offset)
                .limit(limit > 0 ? limit : Long.MAX_VALUE)
                .toList();
  }

  public List<Long> getLinkedIds(CategoryObject object) {
    return links.entrySet().stream().filter(e -> e.getValue().stream().anyMatch(o -> same(o, object))).map(Map.Entry::getKey).sorted().toList();
  }

  /** The categories of each object of that type that is filed somewhere, by object id. */
  public Map<String, List<Long>> getLinkedIds(String objectType, List<String> objectIds) {
    return objectIds.stream()
                    .distinct()
                    .collect(Collectors.toMap(id -> id, id -> getLinkedIds(new CategoryObject(objectType, id, 0L))))
                    .entrySet()
                    .stream()
                    .filter(e -> !e.getValue().isEmpty())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  private static boolean same(CategoryObject a, CategoryObject b) {
    return a.getType().equals(b.getType()) && a.getId().equals(b.getId());
  }
}

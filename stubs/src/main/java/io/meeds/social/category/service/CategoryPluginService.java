// Stand-in for the social categories' registry of the object types' plugins.
package io.meeds.social.category.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.meeds.social.category.plugin.CategoryPlugin;

public class CategoryPluginService {

  private final Map<String, CategoryPlugin> plugins = new ConcurrentHashMap<>();

  public void addPlugin(CategoryPlugin plugin) {
    plugins.put(plugin.getType(), plugin);
  }
}

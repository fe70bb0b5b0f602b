// Stand-in for the platform's resource bundles: every properties bundle under locale/ on the classpath is shared.
package org.welvelix.services.resources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class ResourceBundleService {

  private static final ResourceBundle.Control NO_FALLBACK =
                                                          ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

  /** The bundles' base names, such as "locale.notification.Processes". */
  private final List<String>                  baseNames   = new ArrayList<>();

  public ResourceBundleService() throws IOException {
    for (Resource resource : new PathMatchingResourcePatternResolver().getResources("classpath*:locale/**/*.properties")) {
      String path = resource.getURL().toString();
      String baseName = path.substring(path.lastIndexOf("locale/"), path.length() - ".properties".length())
                            .replaceFirst("(_[a-z]{2,3})?(_[A-Z]{2})?$", "")
                            .replace('/', '.');
      if (!baseNames.contains(baseName)) {
        baseNames.add(baseName);
      }
    }
  }

  /** The entry of that key in the locale, else in English; null when no bundle has it. */
  public String getSharedString(String key, Locale locale) {
    for (Locale candidate : List.of(locale, Locale.ENGLISH)) {
      for (String baseName : baseNames) {
        try {
          ResourceBundle bundle = ResourceBundle.getBundle(baseName, candidate, NO_FALLBACK);
          if (bundle.containsKey(key)) {
            return bundle.getString(key);
          }
        } catch (MissingResourceException e) {
          // no bundle of that name in that locale
        }
      }
    }
    return null;
  }
}

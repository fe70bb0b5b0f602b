// Stand-in for the platform's locales: the default one is English.
package org.welvelix.services.resources;

import java.util.Locale;

public class LocaleConfigService {

  private final LocaleConfig defaultLocaleConfig = new LocaleConfig(Locale.ENGLISH);

  public LocaleConfig getDefaultLocaleConfig() {
    return defaultLocaleConfig;
  }
}

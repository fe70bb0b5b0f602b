// Stand-in for the analytics add-on's recording: each statistic is written to the log.
package io.meeds.analytics.utils;

import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

import io.meeds.analytics.model.StatisticData;

public final class AnalyticsUtils {

  private static final Log LOG = ExoLogger.getLogger(AnalyticsUtils.class);

  private AnalyticsUtils() {
  }

  public static void addStatisticData(StatisticData data) {
    LOG.info("Statistic {}", data);
  }
}

// Stand-in for the platform's upgrade service: at the kernel's start, runs in order each upgrade plugin that has not
// run on this database yet, and records its run in the table UPGRADE_PLUGIN_RUN.
package org.welvelix.commons.upgrade;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.container.PortalContainer;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

public class UpgradeProductService implements PortalContainer.Startable {

  private static final Log                 LOG     = ExoLogger.getLogger(UpgradeProductService.class);

  private final EntityManagerService       entityManagerService;

  private final List<UpgradeProductPlugin> plugins = new ArrayList<>();

  public UpgradeProductService(EntityManagerService entityManagerService) {
    this.entityManagerService = entityManagerService;
  }

  public void addUpgradePlugin(UpgradeProductPlugin plugin) {
    plugins.add(plugin);
  }

  /**
   * Runs the plugins not run yet, from the version of the product's runs at earlier starts (null on a first install)
   * to the product's version (its jar's Implementation-Version); a failing plugin stops the start and stays to run.
   */
  @Override
  public void start() {
    List<Object[]> runs = entityManagerService.getEntityManager()
                                              .createNativeQuery("SELECT PLUGIN_NAME, PRODUCT_GROUP_ID, PRODUCT_VERSION"
                                                  + " FROM UPGRADE_PLUGIN_RUN", Object[].class)
                                              .getResultList();
    for (UpgradeProductPlugin plugin : plugins) {
      if (runs.stream().anyMatch(run -> plugin.getName().equals(run[0]))) {
        LOG.info("Upgrade plugin {} already ran", plugin.getName());
        continue;
      }
      String oldVersion = runs.stream()
                              .filter(run -> plugin.getProductGroupId().equals(run[1]))
                              .map(run -> (String) run[2])
                              .findFirst()
                              .orElse(null);
      String newVersion = plugin.getClass().getPackage().getImplementationVersion();
      LOG.info("Running the upgrade plugin {} of {} from version {} to {}",
               plugin.getName(),
               plugin.getProductGroupId(),
               oldVersion,
               newVersion);
      plugin.processUpgrade(oldVersion, newVersion);
      EntityManagerService.inTransaction(entityManagerService.getEntityManager(),
                                         em -> em.createNativeQuery("INSERT INTO UPGRADE_PLUGIN_RUN (PLUGIN_NAME,"
                                             + " PRODUCT_GROUP_ID, PRODUCT_VERSION) VALUES (?1, ?2, ?3)")
                                                 .setParameter(1, plugin.getName())
                                                 .setParameter(2, plugin.getProductGroupId())
                                                 .setParameter(3, newVersion)
                                                 .executeUpdate());
    }
  }
}

// Stand-in for the platform's upgrade plugin base: one upgrade step of a product, run once by the upgrade service.
package org.welvelix.commons.upgrade;

import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;

public abstract class UpgradeProductPlugin {

  /** The value-param naming the product (Maven group id) the step belongs to. */
  public static final String PRODUCT_GROUP_ID = "product.group.id";

  private final String       productGroupId;

  private String             name;

  protected UpgradeProductPlugin(InitParams initParams) {
    ValueParam groupId = initParams.getValueParam(PRODUCT_GROUP_ID);
    productGroupId = groupId == null ? null : groupId.getValue();
  }

  /** Upgrades the data of the product from the version it had to the one it has now. */
  public abstract void processUpgrade(String oldVersion, String newVersion);

  public String getProductGroupId() {
    return productGroupId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}

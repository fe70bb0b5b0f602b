// Stand-in for the kernel's value-param of a component's init-params.
package org.welvelix.container.xml;

public class ValueParam {

  private String name;

  private String value;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}

// Stand-in for the MCP server's space scope declaration of a tool (its "space_scope" object).
package io.meeds.mcp.server.model;

import java.util.List;

import lombok.Data;

@Data
public class SpaceScopeDeclaration {

  public static final String SPACE_KIND  = "space";

  public static final String OBJECT_KIND = "object";

  public static final String MANAGER     = "manager";

  /** {@link #SPACE_KIND}: an argument names the space; {@link #OBJECT_KIND}: an argument names an object of a space. */
  private String       kind;

  private String       spaceArg;

  private String       objectArg;

  /** The name of the resolver mapping the object to its space. */
  private String       resolver;

  /** The other arguments accepted beside the scoped one; null for none. */
  private List<String> allowedArgs;

  /** Whether an absent space argument takes the caller's space. */
  private boolean      useScopeWhenAbsent;

  /** The role in the space the asker needs for a write. */
  private String       spaceRole;

  private boolean      spaceAdmin;

  public boolean isSpaceKind() {
    return SPACE_KIND.equals(kind);
  }

  public boolean isObjectKind() {
    return OBJECT_KIND.equals(kind);
  }

  /** The argument the scope is checked on. */
  public String getScopedArg() {
    return isSpaceKind() ? spaceArg : objectArg;
  }

  /**
   * A space kind names its argument, an object kind its argument and resolver, the allowed arguments don't hold the
   * scoped one; a write declares the asker's space role (manager for a space admin tool), a read none.
   */
  public boolean isWellFormedFor(boolean write) {
    boolean scoped = isSpaceKind() ? notBlank(spaceArg) : isObjectKind() && notBlank(objectArg) && notBlank(resolver);
    boolean role = write ? notBlank(spaceRole) && (!spaceAdmin || MANAGER.equals(spaceRole)) : spaceRole == null;
    return scoped && role && (allowedArgs == null || !allowedArgs.contains(getScopedArg()));
  }

  private static boolean notBlank(String value) {
    return value != null && !value.isBlank();
  }
}

// Stand-in for the platform's conversation state: the security identity of the current thread's user.
package org.welvelix.services.security;

public class ConversationState {

  private static final ThreadLocal<ConversationState> CURRENT = new ThreadLocal<>();

  private final Identity                              identity;

  public ConversationState(Identity identity) {
    this.identity = identity;
  }

  public static ConversationState getCurrent() {
    return CURRENT.get();
  }

  public static void setCurrent(ConversationState state) {
    CURRENT.set(state);
  }

  public Identity getIdentity() {
    return identity;
  }
}

package com.torneno.security.auth;

import com.torneno.host.HostStore;

/**
 * Stand-in for the host's security context of the current user.
 */
public class SecurityContextProvider {
  private final HostStore store;

  public SecurityContextProvider(HostStore store) {
    this.store = store;
  }

  public SecurityContext get() {
    String username = store.getCurrentUsername();
    return new SecurityContext(username, store.findUser(username).map(user -> user.sysAdmin).orElse(false));
  }

  /** The current user and whether they are a system administrator. */
  public static class SecurityContext {
    private final UserRef userRef;
    private final boolean sysAdmin;

    SecurityContext(String username, boolean sysAdmin) {
      this.userRef = new UserRef(username);
      this.sysAdmin = sysAdmin;
    }

    public boolean isSysAdmin() {
      return sysAdmin;
    }

    public UserRef getUserRef() {
      return userRef;
    }
  }

  /** A reference to a user. */
  public static class UserRef {
    private final String username;

    UserRef(String username) {
      this.username = username;
    }

    public String getUsername() {
      return username;
    }
  }
}

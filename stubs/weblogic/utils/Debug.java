package weblogic.utils;

/**
 * Stand-in for the host's debug categories: a category is enabled when the system property of
 * its name is "true".
 */
public class Debug {
  private final boolean enabled;

  private Debug(boolean enabled) {
    this.enabled = enabled;
  }

  public static Debug getCategory(String name) {
    return new Debug(Boolean.getBoolean(name));
  }

  public boolean isEnabled() {
    return enabled;
  }
}

package uicc.toolkit;

import com.caltevio.uicc.CToolkitRegistry;

/**
 * Gives a toolkit applet of ETSI TS 102 241 its {@link ToolkitRegistry}: the registry
 * <code>CToolkitRegistry</code> holds.
 */
public final class ToolkitRegistrySystem {

  private ToolkitRegistrySystem() {}

  /**
   * Returns the toolkit registry.
   *
   * @return the <code>ToolkitRegistry</code> object
   * @exception ToolkitException if the registry cannot be given
   */
  public static ToolkitRegistry getEntry() throws ToolkitException {
    return CToolkitRegistry.getEntry();
  }
}

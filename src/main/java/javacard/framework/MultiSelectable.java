package javacard.framework;

/**
 * MultiSelectable is implemented by an applet that can be selected on several logical channels
 * at once, or whose package has another applet already active.
 */
public interface MultiSelectable {

  /**
   * Called by the runtime when the applet is selected while an applet of its package is already
   * active on another logical channel.
   *
   * @param appInstAlreadyActive true if this same applet instance is already active on another
   *        logical channel
   * @return true to accept the selection, false to refuse it
   */
  public boolean select(boolean appInstAlreadyActive);

  /**
   * Called by the runtime when the applet is deselected while an applet of its package stays
   * active on another logical channel.
   *
   * @param appInstStillActive true if this same applet instance stays active on another logical
   *        channel
   */
  public void deselect(boolean appInstStillActive);
}

package javacard.framework;

/**
 * Shareable marks an object whose interface methods may be invoked across the applet firewall.
 */
public interface Shareable {
}

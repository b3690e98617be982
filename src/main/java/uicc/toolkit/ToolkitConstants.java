package uicc.toolkit;

/**
 * Constants of the toolkit API of ETSI TS 102 241.
 */
public interface ToolkitConstants {

  /** Result of a TLV search: no TLV found. */
  public static final byte TLV_NOT_FOUND = (byte) 0;
}

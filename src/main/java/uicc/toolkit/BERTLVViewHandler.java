package uicc.toolkit;

/**
 * Read access to a BER-TLV structure holding a list of Simple-TLVs (ETSI TS 102 241).
 */
public interface BERTLVViewHandler extends ViewHandler {

  byte getTag();

  short getSize();
}

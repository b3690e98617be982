package uicc.toolkit;

/**
 * Write access to a BER-TLV structure holding a list of Simple-TLVs (ETSI TS 102 241).
 */
public interface BERTLVEditHandler extends EditHandler, BERTLVViewHandler {

  void setTag(byte tag);
}

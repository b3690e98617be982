package lorvozo.biometry;

/**
 * Factory of biometric reference templates (javacardx.biometry.BioBuilder of Java Card 3.0.x).
 */
public final class BioBuilder {

  /** Fingerprint biometric type. */
  public static final byte FINGERPRINT = 3;

  /**
   * Creates an empty reference template of the given type.
   *
   * @param bioType the biometric type; only FINGERPRINT is served
   * @param tryLimit the maximum number of unsuccessful match attempts
   * @return the new template
   * @exception BioException NO_SUCH_BIO_TEMPLATE for any other type; ILLEGAL_VALUE if tryLimit
   *            is below 1
   */
  public static OwnerBioTemplate buildBioTemplate(byte bioType, byte tryLimit)
      throws BioException {
    if (bioType != FINGERPRINT) {
      BioException.throwIt(BioException.NO_SUCH_BIO_TEMPLATE);
    }
    return new PB_OwnerFingerprintTemplate(tryLimit);
  }
}

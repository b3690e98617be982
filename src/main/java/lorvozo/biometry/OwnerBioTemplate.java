package lorvozo.biometry;

/**
 * A biometric reference template that its owner enrols and manages
 * (javacardx.biometry.OwnerBioTemplate of Java Card 3.0.x, with the matching methods of its
 * BioTemplate super-interface declared here).
 */
public interface OwnerBioTemplate {

  byte getBioType();

  short getPublicTemplateData(short publicOffset, byte[] dest, short destOffset, short length)
      throws BioException;

  byte getTriesRemaining();

  short getVersion(byte[] dest, short offset);

  short initMatch(byte[] candidate, short offset, short length) throws BioException;

  boolean isInitialized();

  boolean isValidated();

  short match(byte[] candidate, short offset, short length) throws BioException;

  void reset();

  void init(byte[] bArray, short offset, short length) throws BioException;

  void update(byte[] bArray, short offset, short length) throws BioException;

  void doFinal() throws BioException;

  void resetUnblockAndSetTryLimit(byte newTryLimit) throws BioException;
}

package lorvozo.biometry;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;

class PB_OwnerFingerprintTemplate implements OwnerBioTemplate {

    
    //True if this template is initialized;
    //False if it is not.
    //The initial value of this data member shall be false.
    private boolean initialized;
    
    //True if this object contains a valid, enrolled biometric template;
    //False if it is not.
    //The initial value of this data member shall be false.
    private boolean enrolled;

    //True if this object has been validated;
    //False if it is not.
    //The initial value of this data member shall be false.
    private boolean[] validated;

/* Following constants are Predator basic Fingerprint Library Specific */

/**
      * Maximum size of the relevant containers 
 */
    short PB_CONTAINER_MAX_SIZE = (short)28500;         //Max size of the enroll and config container
    short PB_VERIFY_TEMPLATE_MAX_SIZE = (short)670;    //Max size of the verify template 

/*
 * Container Component Macros
 */
    byte PB_CONTAINER_HEADER_LENGTH_MAX = (byte)20;

    byte PB_CONTAINER_IDENTIFIER_INDEX = (byte)6;
    byte PB_FINGER_CONTAINER_IDENTIFIER = (byte)0x81;            /* Verify template, enrollment template container identifier */
    byte PB_CONFIG_CONTAINER_IDENTIFIER = (byte)0x80;

    byte PB_CONTAINER_SIGNATURE = (byte)0xC0;

    byte PB_CONTAINER_FLAG = (byte)0xEF;
    short PB_TEMPLATE_FLAG = (short)0x7F2E;

    byte PB_ONE_BYTE_LENGTH = (byte)0x81;
    byte PB_TWO_BYTE_LENGTH = (byte)0x82;

    short PB_LIB_MAGIC = (short)0x1202;

/*
 * Current Container size and Verify template size
 */

    //templates size
    short enroll_container_size;
    short verify_template_size;

    //Containers for the biometric data
    private byte[] verifyTemplate;
    private short current_verifyTemplateLength;

    private byte[] enrollTemplate;
    private short current_enrollTemplateLength;

    private byte[] enrolled_container;
    private short enrolled_container_length;

    //Array to collect the results from API call
    private byte[] Lib_result;

    //Flag to indicate Initial match is done
    private boolean initMatch;

    //The number of user authentication attempts that remain before the object becomes blocked.
    //A value of 0 indicates that the object is blocked and initMatch does not attempt a match
    //until the try limit is reset.
    private byte TryRemain;

    //The number of user authentication attempts that shall be available before the object becomes
    //blocked. This data member shall have a value greater than or equal to 1.
    private byte TryLimit;


    private short PB_match_API_error = (short)0x6F00;

    public PB_OwnerFingerprintTemplate (byte newTryLimit) throws BioException {

    	if (newTryLimit < 1)
            BioException.throwIt((short)1);

    	TryLimit = newTryLimit;
        TryRemain = newTryLimit;

    	initialized = false;

    	validated = JCSystem.makeTransientBooleanArray((short)1, JCSystem.CLEAR_ON_RESET);

    	//Allocate memory to collect the results from APIs.
    	Lib_result = JCSystem.makeTransientByteArray((short)1, JCSystem.CLEAR_ON_RESET);
    	Lib_result[0] = (byte)0x00;
    	enrolled = false;
    	initMatch = false;

        //Allocate memory for the enroll and enrolled containers
        enrollTemplate = new byte[PB_CONTAINER_MAX_SIZE];
        enrolled_container = new byte[PB_CONTAINER_MAX_SIZE];

        //Allocate memory for the template data
        verifyTemplate = new byte[PB_VERIFY_TEMPLATE_MAX_SIZE];
        
    }

    public byte getBioType () {
    	return BioBuilder.FINGERPRINT;
    }

    public short getPublicTemplateData (short publicOffset,
                        byte[] dest,
                        short destOffset,
                        short length)
                        throws BioException, ArrayIndexOutOfBoundsException {

      short C0_offset = 0;
      short i = 0;
      short public_data_length = 0;

      //Ensure this object is initialized.
      if (!initialized)
        BioException.throwIt((short)4);

      NativeMethods.checkArrayArgs(dest, destOffset, length);

      if (enrollTemplate[i++] == PB_CONTAINER_FLAG) {
          if (enrollTemplate[i] == PB_TWO_BYTE_LENGTH) {
            i += 3;
          } else if (enrollTemplate[i] == PB_ONE_BYTE_LENGTH) {
            i += 2;
          } else {
            i++;
          }

          if(enrollTemplate[i] == PB_CONTAINER_SIGNATURE) {
            C0_offset = i;
            public_data_length = (short)(enrollTemplate[(short)(C0_offset + 1)] & 0xFF);
          } else {
          	return (short)0;
          }
        } else {
        	return (short)0;
        }

        if (publicOffset < C0_offset  
            || length < 0
            || (short)(publicOffset + length) < publicOffset
            || (short)(publicOffset + length) > (short)(C0_offset + 2 + public_data_length)
        ) {
            BioException.throwIt ((short)1);
        }

        if (length != 0) {
            Util.arrayCopy (enrollTemplate, publicOffset, dest, destOffset, length);
            return length;
        }

        return (short)0;
    }

    public byte getTriesRemaining() {

    	//Ensure this object contains a template.
    	if (!enrolled)
            BioException.throwIt((short)4);
    	return TryRemain;
    }

    public short getVersion (byte[] dest, short offset) throws ArrayIndexOutOfBoundsException {

    	//Ensure the buffer is large enough and start is valid
        NativeMethods.checkArrayArgs(dest, offset, (short)2);
    	Util.setShort(dest, offset, PB_LIB_MAGIC);
    	return (short)2;
    }

    public short initMatch (byte[] candidate,
    						short offset,
    						short length)
    	throws BioException,
    			ArrayIndexOutOfBoundsException {

    		short Lib_score = 0;
    		boolean result = false;

    		//Ensure this object contains a template.
    		if (!enrolled)
    			BioException.throwIt((short)4);

    		//return if tries Remaining is 0
    		if(TryRemain == 0){
    			return (short)0;
    		}
    		//Ensure the buffer is large enough and start is valid
            NativeMethods.checkArrayArgs(candidate, offset, length);

            initMatch = false;

            //Reads the size of the candidate template
            result = get_container_size(candidate,offset);
    		if(!result){
                BioException.throwIt((short)2);
            }

            //Allocate memory if the template size if greater then predefined
            if (verify_template_size > (short)verifyTemplate.length) {
                verifyTemplate = new byte[verify_template_size];
            }

            //The candidate must fit into the verify template buffer
            if (length < 0 || length > (short)verifyTemplate.length) {
                BioException.throwIt((short)2);
            }

            current_verifyTemplateLength = 0;

            //assume invalid
            validated[0] = false;
            TryRemain--;

            //Add the container to main container
            Util.arrayCopyNonAtomic(candidate, offset, verifyTemplate, current_verifyTemplateLength, length);
            current_verifyTemplateLength = length;

            Lib_score = FP_verify(verifyTemplate, current_verifyTemplateLength,
                                          enrolled_container, enrolled_container_length,
                                          Lib_result);

            //Throw mapped exception and set the invalid state
            if (Lib_result[0] != (byte)0x00){
                BioException.throwIt((short)(PB_match_API_error | (Lib_result[0] & 0xFF)));
            }

            //The score is compared as an unsigned value
            if ((Lib_score & 0xffff) > 16384) {
                TryRemain = TryLimit;
                validated[0] = true;
                initMatch = true;
            }
            return Lib_score;
    }

  /**
   * Returns a Boolean value that indicates whether this object is initialized, 
   * i.e., whether it contains a valid, enrolled biometric template.
   * 
   * @return true - if this object is initialized
   * false - if this object is not initialized
   */
    public boolean isInitialized() {
    	if(initialized && enrolled)
    		return true;
    	return false;
    }

  /**
   * Returns a boolean value that indicates whether the biological object 
   * has been validated, i.e., whether the reference biometric data match 
   * the user-presented biometric data that was the subject of the 
   * most recent successful invocation of the initMatch method.
   * 
   * @return true – if this object has been validated
   * false – if this object has not been validated
   */
    public boolean isValidated() {
    	return validated[0];
    }

  /**
   * Subsequent matching is not supported by this template.
   * 
   * Throws:
   * BioException 4 if this object does not contain an enrolled template,
   * otherwise always BioException 5.
   */
    public short match(byte[] candidate,
                        short offset,
                        short length)
                        throws BioException,
                                ArrayIndexOutOfBoundsException {

	//Ensure this object contains a template.
    if (!enrolled)
        BioException.throwIt((short)4);
    
    BioException.throwIt((short)5);
    return (short)0;
  }

    public void reset() {
    	 validated[0] = false;
    }

  /**
   * Completes the data supplied through init and update.
   * 
   * A configuration container is passed to the native enrollment, a finger 
   * container becomes the enrolled template, and a container with identifier 
   * 0 clears the enrolment.
   *
   * Throws: 
   * BioException 5
        If this object is not initialized or already contains an enrolled template.
    BioException 2
        If the supplied data is not a recognized container.
   */
  public void doFinal() {

    	if ((!initialized) || (enrolled))
             BioException.throwIt((short)5);
    
    byte container;
    container = which_container_is_this(enrollTemplate);
    
    if( container == (byte)(-1) ){
        BioException.throwIt((short)2);
    }
    
    if( container == PB_CONFIG_CONTAINER_IDENTIFIER ){
        FP_enroll(enrollTemplate, current_enrollTemplateLength);
    } else if( container == PB_FINGER_CONTAINER_IDENTIFIER ){
        Util.arrayCopyNonAtomic(enrollTemplate, (short)0, enrolled_container, (short)0, current_enrollTemplateLength);
            enrolled_container_length = current_enrollTemplateLength;
            enrolled = true;

            //consider template is always invalid after enrollment
            validated[0] = false;
            //reset no of retries left
            TryRemain = TryLimit;
    } else if ( container == (byte)(0) ) {
        enrolled = false;
        validated[0] = false;
    } else {
        BioException.throwIt((short)2);
    }
  }

  public byte which_container_is_this(byte[] target) {

  	short i = 0;
  	byte result = (byte)(-1);


        if (target[i] != PB_CONTAINER_FLAG) {
            return result;
        }

        if (enrollTemplate[i++] == PB_CONTAINER_FLAG) {
            if (enrollTemplate[i] == PB_TWO_BYTE_LENGTH) {
                i += 3;
            } else if (enrollTemplate[i] == PB_ONE_BYTE_LENGTH) {
                i += 2;
            } else {
                i++;
            }

            if (enrollTemplate[i] == PB_CONTAINER_SIGNATURE) {
                if( target[(short)(i+2)] == PB_CONFIG_CONTAINER_IDENTIFIER ){
                    result = PB_CONFIG_CONTAINER_IDENTIFIER;
                } else{
                    result = PB_FINGER_CONTAINER_IDENTIFIER;
                }

                if( target[(short)(i+2)] == (byte)(0) ){
                    result = (byte)(0);
                }
            }
        }

        return result;

  }

   /**
   * Starts the process of generating a biometric enrolment template.
   * 
   * initialized and enrolled are set to false, the size of the supplied 
   * container is read, and the input data is supplied through a call 
   * to update with the specified byte[].
   * @param bArray
   * @param offset
   * @param length
   *
   * Throws: 
   * BioException 2
        If the size of the supplied container cannot be read.
   */
   public void init(byte[] bArray,
                      short offset,
                      short length)
                      throws BioException, ArrayIndexOutOfBoundsException {

   	boolean result = false;

   	//Ensure the buffer is large enough and start is valid
    NativeMethods.checkArrayArgs(bArray, offset, length);

    initialized = false;
    enrolled = false;

    //Reads the size of the supplied container
    result = get_container_size(bArray, offset);
	if(!result){
		BioException.throwIt((short)2);
	}

    //Allocate memory for enroll and config containers templates
	//If enroll templates size if greater then predefined
    if (enroll_container_size > (short)enrollTemplate.length) {
        enrollTemplate = new byte[enroll_container_size];
        enrolled_container = new byte[enroll_container_size];
    }
    current_enrollTemplateLength = 0;

    initialized = true;

    //Also update template as update(byte[] bArray, short offset, short length)
    update(bArray, offset, length);
  }

  /**
   * Sets TryLimit and TryRemain to newTryLimit and validated to false.
   * 
   * @param newTryLimit
   * the number of user authentication attempts that shall be available 
   * before the object becomes blocked. Must be greater than or equal to 1.
   *
   * Throws:
   * BioException 1
        If newTryLimit is less than 1.
   */
  public void resetUnblockAndSetTryLimit(byte newTryLimit) {
    if (newTryLimit < 1)
          BioException.throwIt((short)1);

      TryLimit = newTryLimit;
      TryRemain = newTryLimit;
      validated[0] = false;
  }

  
  /**
   * Supplies the enrollment data for generating a biometric template. 
   * The data supplied in each call is appended to the data supplied 
   * in previous calls since init.
   * 
   * @param bArray
   * the candidate data (input buffer) to be supplied
   * @param offset
   * the offset of the data in bArray
   * @param length
   * the number of bytes to be supplied
   * 
   * Throws:
   * BioException 5 – if the object is not initialized or already contains an enrolled template.
   * BioException 2 – if the supplied data exceeds the container size read by init.
   * 
 * @throws ArrayIndexOutOfBoundsException
   */

  public void update(byte[] bArray,
                     short offset,
                     short length)
                     throws BioException, ArrayIndexOutOfBoundsException {

  	short totalLength = 0;
  	if ((!initialized) || (enrolled))
         BioException.throwIt((short)5);

    //Ensure the buffer is large enough and start is valid
    NativeMethods.checkArrayArgs(bArray, offset, length);

    //Add the container to main container
    totalLength = (short)(current_enrollTemplateLength + length);
    if( totalLength < current_enrollTemplateLength
        || totalLength > enroll_container_size
        || totalLength > (short)enrollTemplate.length ){
        BioException.throwIt((short)2);
    }

    Util.arrayCopyNonAtomic(bArray, offset, enrollTemplate, current_enrollTemplateLength, length);
    current_enrollTemplateLength = totalLength;

  }

   public boolean get_container_size(byte[] container,
                                   short offset) {

      if(container[offset] == (byte)(PB_CONTAINER_FLAG)) {
        if ( container[offset+1]== PB_TWO_BYTE_LENGTH ) {
          enroll_container_size = Util.getShort(container, (short)(offset + 2));

  		  if (enroll_container_size < 256) {
  			return false;
  		  }

  		  enroll_container_size += 4;
  		} else if (container[offset+1] == PB_ONE_BYTE_LENGTH) {
          enroll_container_size = (short) (container[(short)(offset + 2)] & 0xFF);

  		  if (enroll_container_size < 128) {
  			return false;
  		  }

  	  enroll_container_size += 3;
  		} else if(container[offset+1] < 0) {
  		  return false;
  		} else {
  		  enroll_container_size = (short) container[offset+1];
  		  enroll_container_size += 2;
  		}
  		return true;

  	  }
  	  else if(Util.getShort(container, offset) == (short)(PB_TEMPLATE_FLAG)) {
          if ( container[offset+2] == PB_TWO_BYTE_LENGTH ) {
              verify_template_size = Util.getShort(container, (short)(offset + 3));

              if (verify_template_size < 256) {
                  return false;
              }

      verify_template_size += 5;
          } else if (container[offset+2] == PB_ONE_BYTE_LENGTH) {
              verify_template_size = (short) (container[(short)(offset + 3)] & 0xFF);

              if (verify_template_size < 128) {
                  return false;
              }

      verify_template_size += 4;
          } else if(container[offset+2] < 0) {
              return false;
          } else {
              verify_template_size = (short) container[offset+2];
              verify_template_size += 3;
          }
          return true;
  	  }

  	  return false;
  }



  /**
   * Native matcher comparing the verify template with the enrolled container.
   * 
   * @param template the verify template
   * @param templateLength the length of the verify template
   * @param container the enrolled container
   * @param containerLength the length of the enrolled container
   * @param result result[0] receives the status of the call, 0 on success
   * @return the match score
   */
  public static native short FP_verify(byte[] template, short templateLength, byte[] container, short containerLength, byte[] result);



	/**
	 * Native enrollment using the supplied configuration container.
	 * 
	 * @param template the configuration container
	 * @param templateLength the length of the configuration container
	 */
  public static native short FP_enroll(byte[] template, short templateLength);   
}

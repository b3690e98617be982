package sim.toolkit;

import com.caltevio.uicc.UICCNativeMethods;

/**
 * Static access to the mobile equipment profile. The private constructor keeps the class from
 * being instantiated.
 */
public final class MEProfile {
    private MEProfile() {
    }

    /**
     * Queries a supported feature in Toolkit interface
     * @param feature the feature identifier
     * @return  true if the feature is supported by the mobile equipment
     *                    false if this is not supported.
     * @throws  ToolkitException with reason code  ToolkitException.BAD_INPUT_PARAMETER
     */
    public static boolean check( byte feature) throws ToolkitException {
        // The argument's static type picks the overload. A byte reaches this native query and a
        // short reaches check(short), so a cast changes which query runs.
        return UICCNativeMethods.check( feature);
    }
   
    /**
     * Checks the mobile equipment profile against a feature bit mask.
     * @param  bitMask bit array used as mask
     * @param  offset bit mask offset within the array
     * @param  length bit mask length
     * @return  true if all the bits set in the mask are also set in the
     *          current MEProfile
     * @throws ArrayIndexOutOfBoundsException  if input parameters offset or length or offset+length exceeds the array bounds
     * @throws NullPointerException  if bitMask is null
     * @throws ToolkitException on invalid input parameters
     */
    public static boolean check( byte[] bitMask, short offset, short length)
    throws NullPointerException, ArrayIndexOutOfBoundsException , ToolkitException {
        // The mask's offset and length are forwarded unchecked. Bounds and null failures can only
        // come from the native call.
        return UICCNativeMethods.check( bitMask, offset, length);
    }

    // queries a feature identified by a short index
    public static boolean check( short feature) throws ToolkitException {
        return UICCNativeMethods.check( feature);
    }
    
    // reads the profile value addressed by the two indexes
    public static short getValue(short feature,short subFeature) throws ToolkitException {
        return UICCNativeMethods.getValue( feature, subFeature);
    }
    
    // copies profile bytes starting at startOffset into the given buffer
    public static short copy(short startOffset, byte[] value, short offset, short length) 
            throws ArrayIndexOutOfBoundsException, NullPointerException, ToolkitException
    {
        // The returned short comes straight from the native copy, with no check here.
        return UICCNativeMethods.copy( startOffset, value, offset, length);
    }
 }

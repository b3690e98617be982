package com.sun.javacard.installer;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PackageMgr;

import javacard.framework.JCSystem;

/**
 * The Directory component as described in the CAP file format.
 */
class DirectoryComponent extends Component{

    /**
     * The states for Directory component processing state machine.
     */
    static final byte 
        STATE_READY = 0,
        STATE_TAG = 1,
        STATE_SIZE = 2,
        STATE_COMP_SIZES = 3,
        STATE_IMAGE_SIZE = 4,
        STATE_INIT_COUNT = 5,
        STATE_INIT_SIZE = 6,
        STATE_IMPORT_COUNT = 7,
        STATE_APPLET_COUNT = 8,
        STATE_CUSTOM_COUNT = 9,
        STATE_CUST_TAG = 10,
        STATE_CUST_SIZE = 11,
        STATE_CUST_AID_LEN = 12,
        STATE_CUST_AID = 13,
        STATE_DONE = 14,
        STATE_NEXT = 15;

    void init() {
        g_byte_vars[1] = STATE_READY;
        g_byte_vars[6] = 1; // i variable for loop
        // g_byte_vars[9] is the exclusive bound for the size index starting at 1: 0x0D for CAP 2.2
        // and later reads 12 sizes, 0x0C reads 11.
        g_byte_vars[9] = (byte)(((g_capMajor >= 2) &&
                                ((g_capMajor != 2) || (g_capMinor >= 2)))?0x0D:0x0C);
    }

    /**
     * Processes the Directory component.
     * @return the typeOfToken if all data required for the component has been processed
     * @return -1 if more data need to be processed.
     */
    short process() {
        // When a two-byte value is split across buffers, process() returns -1 and resumes on the
        // next call from the state and counters kept in g_byte_vars.
        while (hasMoreData()) {
            switch (getNextState()) {
                case STATE_SIZE:
                    // ignore size in header value
                    getShort();
                    break;

                case STATE_IMAGE_SIZE:
                    // image size
                    g_requiredSize[(byte)8] = getShort();
                    break;
                    
                case STATE_COMP_SIZES:
                    g_requiredSize[g_byte_vars[6]++] = getShort();
                    break;
                    
                case STATE_INIT_COUNT:
                case STATE_INIT_SIZE:
                    // ignore 2 byte element
                    getShort();
                    break;

                case STATE_IMPORT_COUNT:
                case STATE_APPLET_COUNT:
                    // ignore 1 byte element
                    getByte();
                    break;
                    
                case STATE_CUSTOM_COUNT:
                    g_byte_vars[7] = getByte();
                    break;

                case STATE_CUST_TAG:
                    // ignore
                    getByte();
                    break;
                    
                case STATE_CUST_SIZE:
                    // ignore
                    getShort();
                    break;
                    
                case STATE_CUST_AID_LEN:
                    // read the Aid length
                    g_byte_vars[8] = getByte();
                    break;

                case STATE_CUST_AID:
                    // ignore AID itself
                    getByte();
                    break;
                    
                case STATE_DONE:
                    // end of custom components, beginTransaction ...
                    //
                    // need to allocate images for all allocated components
                    // and ensure failsafe writing behavior
                    JCSystem.beginTransaction();
                    // Slots 6, 7, 8 and 10 are recorded as entries 0 to 3; a slot whose allocate
                    // returns 0 gets no record.
                    if (allocate((byte)6) != 0) {
                        NativeMethods.setComponentInfoForPkg(PackageMgr.
                                g_newPackageIdentifier, (byte)0, 
                                g_componentAddresses[(byte)6],
                                g_requiredSize[(byte)6]);
                    }
                    
                    if (allocate((byte)7) != 0) {
                        NativeMethods.setComponentInfoForPkg(PackageMgr.
                                g_newPackageIdentifier, (byte)1, 
                                g_componentAddresses[(byte)7],
                                g_requiredSize[(byte)7]);
                    }
                    
                    if (allocate((byte)8) != 0) {
                        NativeMethods.setComponentInfoForPkg(PackageMgr.
                                g_newPackageIdentifier, (byte)2, 
                                g_componentAddresses[(byte)8],
                                g_requiredSize[(byte)8]);
                    }
                    
                    if (allocate((byte)10) != 0) {
                        NativeMethods.setComponentInfoForPkg(PackageMgr.
                                g_newPackageIdentifier, (byte)3,
                                g_componentAddresses[(byte)10],
                                g_requiredSize[(byte)10]);
                    }
                    
                    JCSystem.commitTransaction();

                    // Set the status to be the component typeOfToken and return.
                    setComplete((short)2);
                    // This consumes one byte past the directory, the tag of the next component;
                    // masking keeps tags 0x80 and above non-negative.
                    return (short)(getByte() & 0xFF);

                case STATE_NEXT:
         		return -1;
            }
        }

        return -1;
    }

    /**
     * Increments the state of the processing state machine
     * to process the next set of bytes.
     * @return the next state to transition to.
     */
    static short getNextState() {
        // The stored state is the one last processed, and each call returns the state to run next.
        switch (g_byte_vars[1]) {
            case STATE_READY:
            case STATE_INIT_SIZE:
            case STATE_IMPORT_COUNT:
            case STATE_APPLET_COUNT:
                g_byte_vars[1]++;
                break;
                    
            case STATE_TAG:        
            case STATE_SIZE:
            case STATE_COMP_SIZES:
            case STATE_IMAGE_SIZE:
            case STATE_INIT_COUNT:
                // The split check protects the two-byte value read by the state about to run, not
                // the one just finished. STATE_NEXT leaves the stored state unchanged, so the step
                // is retried with the next buffer.
                if (isSplitValue((short) 2)) {
                    saveSplitData();
                    return STATE_NEXT;
                }
                if ((g_byte_vars[1] == STATE_COMP_SIZES) &&
                    (g_byte_vars[6] < g_byte_vars[9])) {
                    break;
                }
                ++g_byte_vars[1];
                break;
                    
            case STATE_CUSTOM_COUNT:
                // if 0 go to next else look at each custom component
               if (g_byte_vars[7] == 0) {
                    g_byte_vars[1] = STATE_DONE;
                } else {
                    g_byte_vars[1] = STATE_CUST_TAG;
                }
                break;
                                
            case STATE_CUST_TAG:
                if (isSplitValue((short) 2)) {
                    saveSplitData();
                    return STATE_NEXT;
                }
                g_byte_vars[1]++;
                break;

            case STATE_CUST_SIZE:
                g_byte_vars[1]++;
                break;

            case STATE_CUST_AID_LEN:
                g_byte_vars[1]++; 
                break;

            case STATE_CUST_AID:
                // decrement number of custom components count
                // and check for end or more
                if (--g_byte_vars[8] == 0) {
                    if (--g_byte_vars[7] == 0) {
                        g_byte_vars[1] = STATE_DONE;
                    } else {
                        g_byte_vars[1] = STATE_CUST_TAG;
                    }
                }
                break;
        }

        return g_byte_vars[1];
    }
}

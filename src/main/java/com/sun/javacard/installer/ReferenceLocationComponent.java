package com.sun.javacard.installer;

import com.sun.javacard.impl.NativeMethods;

/**
 * The Reference Location component (tag 9), the last one linked: u1 tag, u2 size, then the
 * offsets into the Method component of the operands that are 1-byte and 2-byte constant pool
 * indexes. The VM reads it from the load buffer, across blocks, and links each operand in the
 * Method image against the resolved constant pool image.
 */
class ReferenceLocationComponent extends Component {

    void init() {
        NativeMethods.ReferenceLocationComponent_init(g_componentAddresses[5],
                g_componentAddresses[7]);
    }

    /**
     * Consumes the whole block; once the component is read, the load file is linked and nothing
     * follows it, so this always returns -1.
     */
    short process() {
        if (NativeMethods.ReferenceLocationComponent_process(rtrVars[0], rtrVars[1])) {
            setComplete((short) 9);
        }
        rtrVars[0] = rtrVars[1];
        return -1;
    }
}

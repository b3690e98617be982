package com.sun.javacard.installer;

/**
 * The Class component (tag 6): copied into its image as the Directory sized it.
 */
class ClassComponent extends Component {

    void postProcess() {
        setComplete((short) 6);
    }
}

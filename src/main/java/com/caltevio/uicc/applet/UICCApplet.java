/*
 * Minimal Java Card applet: install registers a new instance, both select methods accept every
 * selection, including one on another logical channel, process ignores every APDU and deselect
 * does nothing.
 */
package com.caltevio.uicc.applet;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.MultiSelectable;

public class UICCApplet extends Applet implements MultiSelectable {

    public static void install(byte[] bArray, short bOffset, byte bLength) {
        new UICCApplet().register();
    }

    public boolean select() {
        return true;
    }


    public void process(APDU apdu) {

    }

    public boolean select(boolean appInstAlreadyActive) {
        return true;
    }

    public void deselect(boolean appInstStillActive) {
    }
}

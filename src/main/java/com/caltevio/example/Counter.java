package com.caltevio.example;

import javacard.framework.Shareable;

/** The shareable interface that the example applet serves to other applets. */
public interface Counter extends Shareable {
	short next();
}

package com.sun.javacard.installer;

/** This is an interface that exposes certain Installer Application
 * functionality to outside packages.
 */        
public interface ISDInterface {
    public boolean verifyToken(byte[] tknBuffer, short tknOffset,
                               short tknLength, byte auxVal);

    public short constructConfirmationStructure(byte[] empty, short tkn1Offset,
                                                short tkn1Length);

    public void setFinalAppIndex(byte finalAppIndex);
    public byte getFinalAppIndex();
    
}

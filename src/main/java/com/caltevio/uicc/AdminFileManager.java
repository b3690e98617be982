/*
 * Exposes file deletion, creation and resizing by forwarding each to UICCNativeMethods, with
 * context refreshes inherited from FileManager placed in a fixed order around the native call.
 */
package com.caltevio.uicc;

import javacard.framework.TransactionException;

import uicc.access.UICCException;
import uicc.access.fileadministration.AdminException;
import uicc.access.fileadministration.AdminFileView;
import uicc.toolkit.ViewHandler;

/**
 * <code>AdminFileManager</code>
 * Many methods of the AdminFileView is implemented in this class.
 * Each call updates the file contexts around the native operation.
 */
public class AdminFileManager extends FileManager implements AdminFileView
{
  public AdminFileManager()
  {
  }

  /**
   * Passes 0x82 as the fourth FileManager constructor argument; the no-argument constructor above
   * passes nothing up.
   */
  public AdminFileManager(byte event, byte accessQualifier, short rootContext)
  {
    super(event, accessQualifier, rootContext, (byte) 0x82);
  }

  public void deleteFile(short fid) throws UICCException, TransactionException
  {
    // Install-tag and framework contexts are refreshed before the native call, the file-view
    // context only after it returns. An exception from the native call therefore skips that last
    // refresh; the same order holds in createFile and resizeFile.
    updateFileContextOfInstallTag();
    updateFileContextOfFramework();
    UICCNativeMethods.deleteFile(fid);
    updateFileContextOfFileView();
  }

  public void createFile(ViewHandler viewHandler)
    throws NullPointerException, UICCException, AdminException, TransactionException
  {
    updateFileContextOfInstallTag();
    updateFileContextOfFramework();
    UICCNativeMethods.createFile(viewHandler);
    updateFileContextOfFileView();
  }

  public void resizeFile(ViewHandler viewHandler)
    throws NullPointerException, UICCException, AdminException, TransactionException
  {
    updateFileContextOfInstallTag();
    updateFileContextOfFramework();
    UICCNativeMethods.resizeFile(viewHandler);
    updateFileContextOfFileView();
  }

}

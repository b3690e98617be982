package uicc.access.fileadministration;

import javacard.framework.TransactionException;

import uicc.access.FileView;
import uicc.access.UICCException;
import uicc.toolkit.ViewHandler;

/**
 * This interface provides file administration and transparent file access functionalities
 * 
 * The AdminFileView interface consists of a collection of methods allowing the methods
 * to call the file access and the file administration capabilities of a FileView object.
 * 
 *
 */
public interface AdminFileView extends FileView{

	/**
	Deletes the specified file from the file view.*/
	void deleteFile(short fileid) throws UICCException, TransactionException;

	/**
	Creates a file indicated by the specified file creator parameters within the current file view.*/
	void createFile(ViewHandler viewHandler) throws NullPointerException, UICCException, AdminException, TransactionException;
	
	/**
	Modifies the size of an existing transparent file indicated by the specified file creator parameters within the current file view.*/
	void resizeFile(ViewHandler viewHandler) throws NullPointerException,
			UICCException, AdminException, TransactionException;
}

/*
 * Base for toolkit test applets: subclasses record pass or fail per test case, and selecting the
 * applet returns its AID followed by those results. The constructor registers for event 2, init
 * fills the AID buffer and clears the others, and process builds the reply in baTransmission.
 */
package sim.test.util;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.JCSystem;
import javacard.framework.Shareable;
import javacard.framework.Util;

import sim.toolkit.ToolkitConstants;
import sim.toolkit.ToolkitException;
import sim.toolkit.ToolkitInterface;
import sim.toolkit.ToolkitRegistry;

public abstract class TestToolkitApplet extends Applet implements
ToolkitInterface, ToolkitConstants {
	

	protected ToolkitRegistry obReg;

	protected byte[] baTestAppletId = new byte[17];
	/**
	 * Byte 0 holds the most recently reported case number, which sets how many result bytes
	 * process sends; byte n holds case n's outcome.
	 */
	protected byte[] baTestsResults = new byte[128];
	protected byte[] baTransmission = new byte[145];

	public TestToolkitApplet() {
		obReg = ToolkitRegistry.getEntry();
		try {
			// A ToolkitException here is swallowed so construction still completes.
			obReg.setEvent((byte) 2);
		} catch (ToolkitException tex) {
		}
	}

	public void init() {
		// Initialise array containing Test Applet ID
		baTestAppletId[0] = JCSystem.getAID().getBytes(baTestAppletId,
				(short) 1);

		// Initialise array containing Test Cases results
		Util.arrayFillNonAtomic(baTestsResults, (short) 0,
				(short) baTestsResults.length, (byte) 0);

		// Clear the transmission buffer
		Util.arrayFillNonAtomic(baTransmission, (short) 0,
				(short) baTransmission.length, (byte) 0);
	}

	public Shareable getShareableInterfaceObject(AID obAID, byte btParameter) {
		return this;
	}

	protected void reportTestOutcome(byte btTestCaseNumber, boolean result) {
		baTestsResults[0] = btTestCaseNumber;

		if (result) {
			// Test passed: store 0xCC in results array
			baTestsResults[btTestCaseNumber] = (byte) (0xCC);
		} else {
			// Test failed: store 0x00 in results array
			baTestsResults[btTestCaseNumber] = (byte) (0x00);
		}
	}

	protected void reportTestSuccess(byte btTestCaseNumber) {
		reportTestOutcome(btTestCaseNumber, true);
	}

	protected void reportTestFailure(byte btTestCaseNumber) {
		reportTestOutcome(btTestCaseNumber, false);
	}

	public void process(APDU apdu) {		

		if (selectingApplet() == true) {
			// Switch to outgoing mode
			apdu.setOutgoing();

			// The reply is the length byte, the AID, the count byte and the results: with a
			// 16-byte AID and last case 5 this is 16 + 5 + 2 = 23 bytes.
			apdu
					.setOutgoingLength((short) (baTestAppletId[0]
							+ baTestsResults[0] + 2));

			// Copies the length byte plus the AID from offset 0 onward; the results are placed
			// right after.
			Util.arrayCopyNonAtomic(baTestAppletId, (short) 0, baTransmission,
					(short) 0, (short) (baTestAppletId[0] + 1));

			Util.arrayCopyNonAtomic(baTestsResults, (short) 0, baTransmission,
					(short) (baTestAppletId[0] + 1), (short) (baTestsResults[0] + 1));

											
			apdu.sendBytesLong(baTransmission, (short) 0, (short) (baTestAppletId[0]
					+ baTestsResults[0] + 2));
		}					
	}

}

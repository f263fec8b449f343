/*
 * Runs the three devices in turn, as a caller would. It reads the serial number, then opens the
 * barcode reader, scans once and closes it. Next it waits, with a timeout of 3000, for a type 65
 * card and sends one APDU to it. Last, if a finger is on the sensor, it enrols that finger and
 * searches for it. Each device is opened before use and closed afterwards.
 */
package ralrorel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library as a caller uses it, printing what it gets from the device and from the files in
 * STUB_DEVICE_DIR. The default test run leaves it out: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Gives two-digit uppercase hex joined by spaces, e.g. {0x00, (byte) 0xA4} gives "00 A4"; trim
	 * drops the trailing space.
	 */
	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(String.format("%02X ", b));
		}
		return text.toString().trim();
	}

	@Test
	public void run() throws Exception {
		System.out.println("Serial number: \"" + HardwareDevice.getInstance().getDeviceID() + "\"");

		BarcodeReader scanner = BarcodeReader.getInstance();
		scanner.open();
		BarcodeReader.BarcodeResult barcode = scanner.scan();
		if (barcode.getResult() < 0) {
			System.out.println("No barcode under the scanner: " + barcode.getResult());
		} else {
			System.out.println("Barcode: " + barcode.getText());
		}
		scanner.close();

		PiccReader picc = PiccReader.getInstance();
		picc.open();
		// A lambda cannot assign a local variable, so the card it receives goes into this
		// one-element array.
		ContactlessCard[] found = new ContactlessCard[1];
		int ret = picc.search((byte) 65, 3000, (code, card) -> found[0] = card);
		if (ret == 0) {
			System.out.println("Card type " + found[0].getType() + ", UID " + hex(found[0].getSerialNo()));
			byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 0x00};
			System.out.println("APDU reply: " + hex(picc.transmit(new CommandApdu(select)).getBytes()));
		} else {
			System.out.println("No card in the field: " + ret);
		}
		picc.close();

		tcsy_fingerprint fingerprint = tcsy_fingerprint.getInstance();
		fingerprint.open();
		// A null capture means no finger, and enrolment is skipped.
		if (fingerprint.CapResiterFinger() == null) {
			System.out.println("No finger on the sensor");
		} else {
			// Enrols the finger just captured at position 1; getImage then captures again, so that
			// searchFinger has an image to search with.
			fingerprint.resiterFinger("example finger", 1);
			fingerprint.getImage();
			System.out.println("Finger found: \"" + fingerprint.searchFinger() + "\", fingers: "
					+ fingerprint.haveResiterFingerCount());
		}
		fingerprint.close();
	}
}

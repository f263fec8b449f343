/*
 * Tests BarcodeReader through files in the STUB_DEVICE_DIR folder. A test puts the code under the
 * scanner in the "barcode" file, then reads back from "barcode.sent" each line the reader sent to
 * the module. setUp restores the default settings and opens the reader, so every test starts from
 * the same type and an open state.
 */
package ralrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeReaderTest {
	private static final String EAN = "4006381333931";
	private final BarcodeReader reader = BarcodeReader.getInstance();

	@Before
	public void setUp() throws IOException {
		// Removed first so that no code lies under the scanner unless a test puts one there.
		StubDevice.remove("barcode");
		BarcodeReader.barcode_defaulsetting();
		reader.open();
		// Cleared after the default setting and open, so their output never shows up in
		// assertSent.
		StubDevice.remove("barcode.sent");
	}

	/** Checks the lines that the module received since setUp. */
	private static void assertSent(String... lines) throws IOException {
		File sent = StubDevice.file("barcode.sent");
		// A missing file means nothing was sent, which matches an assertSent call with no lines.
		List<String> received = sent.exists() ? Files.readAllLines(sent.toPath()) : Collections.emptyList();
		assertEquals(Arrays.asList(lines), received);
	}

	@Test
	public void openAndCloseChangeTheState() throws IOException {
		assertEquals(1, reader.getState());
		reader.close();
		assertEquals(0, reader.getState());
	}

	@Test
	public void scanGivesTheCodeUnderTheScanner() throws IOException {
		StubDevice.put("barcode", EAN.getBytes());
		BarcodeReader.BarcodeResult result = reader.scan();
		reader.stop();
		// The 13-character EAN gives a result of 13, the number of bytes read.
		assertEquals(13, result.getResult());
		assertEquals(EAN, result.getText());
		assertArrayEquals(EAN.getBytes(), result.getRawBytes());

		// With the file gone, scan returns a negative result with empty text and no raw bytes
		// instead of throwing.
		StubDevice.remove("barcode");
		result = reader.scan();
		assertTrue(result.getResult() < 0);
		assertEquals("", result.getText());
		assertEquals(0, result.getRawBytes().length);
	}

	@Test
	public void settingsCheckTheirRangeBeforeSending() throws IOException {
		reader.delay(15);
		// Out-of-range values throw before anything reaches the module, so barcode.sent holds just
		// the two accepted calls, in order.
		assertThrows(IllegalArgumentException.class, () -> reader.delay(100));
		assertThrows(IllegalArgumentException.class, () -> reader.delay(-1));
		reader.setAimingPattern(2);
		assertThrows(IllegalArgumentException.class, () -> reader.setAimingPattern(4));
		assertSent("setdelay 15", "16 4D 0D 39 30 30 32 44 30 32 2E");
	}

	@Test
	public void illuminationIsSentToNewloadTypesOnly() throws IOException {
		reader.setIllumination(0);
		// Under the default type, one setIllumination(0) sends two lines.
		assertSent("4E 4C 53 30 30 30 36 30 31 30", "4E 4C 53 30 32 30 30 30 32 30");

		// After the switch to BARCODE_MD, the same call sends nothing.
		BarcodeReader.barcode_settype(BarcodeReader.BARCODE_MD);
		StubDevice.remove("barcode.sent");
		reader.setIllumination(0);
		assertSent();
	}

	@Test
	public void staticCallsReachTheModule() throws IOException {
		BarcodeReader.barcode_settype(BarcodeReader.BARCODE_UE966);
		assertEquals(BarcodeReader.BARCODE_UE966, BarcodeReader.barcode_gettype());
		assertEquals(BarcodeReader.BARCODE_UE966, BarcodeReader.barcode_checktype());
		// This resets the type to BARCODE_NEWLOAD without sending a line, as only settype and
		// setillumination appear in barcode.sent.
		BarcodeReader.barcode_defaulsetting();
		assertEquals(BarcodeReader.BARCODE_NEWLOAD, BarcodeReader.barcode_gettype());
		BarcodeReader.barcode_setillumination(1);
		assertSent("settype 3", "setillumination 1");
	}
}

/*
 * Tests tcsy_fingerprint with finger images written as tiny PBM files to finger.pbm in
 * STUB_DEVICE_DIR. Enrolling takes a CapResiterFinger capture followed by resiterFinger. Searching
 * takes a getImage capture followed by searchFinger, so each capture must come before the call
 * that uses it. setUp removes any image and opens the sensor.
 */
package ralrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TcsyFingerprintTest {
	// 8x2 images: A has the top left and the bottom right pixel set.
	private static final byte[] FINGER_A = pbm(0x80, 0x01);
	/**
	 * B sets the right half of the top row and the left half of the bottom row; no test enrols
	 * UNKNOWN.
	 */
	private static final byte[] FINGER_B = pbm(0x0F, 0xF0);
	private static final byte[] UNKNOWN = pbm(0xAA, 0x55);
	private final tcsy_fingerprint fingerprint = tcsy_fingerprint.getInstance();

	/**
	 * Builds a binary PBM: the header for 8 by 2 pixels, then one byte per row, whose high bit is
	 * the leftmost pixel and where 1 means black.
	 */
	private static byte[] pbm(int row0, int row1) {
		byte[] header = "P4\n8 2\n".getBytes();
		byte[] image = new byte[header.length + 2];
		System.arraycopy(header, 0, image, 0, header.length);
		image[header.length] = (byte) row0;
		image[header.length + 1] = (byte) row1;
		return image;
	}

	@Before
	public void setUp() {
		StubDevice.remove("finger.pbm");
		assertTrue(fingerprint.open());
	}

	private byte[] enrol(byte[] finger, String desc, int pos) throws IOException {
		StubDevice.put("finger.pbm", finger);
		assertNotNull(fingerprint.CapResiterFinger());
		return fingerprint.resiterFinger(desc, pos);
	}

	private String search(byte[] finger) throws IOException {
		StubDevice.put("finger.pbm", finger);
		assertNotNull(fingerprint.getImage());
		return fingerprint.searchFinger();
	}

	@Test
	public void imagesShowTheFingerTurned180Degrees() throws IOException {
		// Turned 180 degrees, A's top-left pixel lands at (7,1) and its bottom-right pixel at
		// (0,0), while (0,1) stays white.
		StubDevice.put("finger.pbm", FINGER_A);
		for (Bitmap image : new Bitmap[] {fingerprint.getImage(), fingerprint.CapResiterFinger()}) {
			assertEquals(8, image.getWidth());
			assertEquals(2, image.getHeight());
			assertEquals(Color.BLACK, image.getPixel(7, 1));
			assertEquals(Color.WHITE, image.getPixel(0, 1));
			assertEquals(Color.BLACK, image.getPixel(0, 0));
		}
		// One array per row of the turned image, in which black pixels read 0xff and white ones 0.
		byte[][] rows = fingerprint.getImageBytes();
		assertEquals(0, rows[0][7]);
		assertEquals((byte) 0xff, rows[0][0]);
		assertEquals(0, rows[1][0]);

		StubDevice.remove("finger.pbm");
		assertNull(fingerprint.getImage());
		assertNull(fingerprint.CapResiterFinger());
		StubDevice.put("finger.pbm", FINGER_A);
		// After close, getImage gives null even with an image in place.
		fingerprint.close();
		assertNull(fingerprint.getImage());
	}

	@Test
	public void detectFingerWaitsForAFinger() throws IOException {
		long start = System.currentTimeMillis();
		// With no image, detectFinger(200) returns -1 only after at least 200 ms; with an image,
		// it returns 0.
		assertEquals(-1, fingerprint.detectFinger(200));
		assertTrue(System.currentTimeMillis() - start >= 200);
		StubDevice.put("finger.pbm", FINGER_A);
		assertEquals(0, fingerprint.detectFinger(1000));
	}

	@Test
	public void enrolmentCountsTheFingers() throws IOException {
		assertNotNull(enrol(FINGER_A, "finger A", 1));
		assertNotNull(enrol(FINGER_B, "finger B", 2));
		assertEquals(2, fingerprint.haveResiterFingerCount());
		assertNotNull(enrol(FINGER_B, "finger B", 200));
		// After fingers at positions 1, 2 and 200, the count reads 200, not 3.
		assertEquals(200, fingerprint.haveResiterFingerCount());
		assertTrue(fingerprint.cleanFinger(200));
		// An empty description and position 257 each make resiterFinger return null.
		assertNull(enrol(FINGER_B, "", 3));
		assertNull(enrol(FINGER_B, "finger B", 257));
	}

	@Test
	public void searchFindsTheEnrolledFinger() throws IOException {
		enrol(FINGER_A, "finger A", 1);
		assertEquals("finger A", search(FINGER_A));
		// An image that matches no enrolled finger gives an empty string, not null.
		assertEquals("", search(UNKNOWN));
	}

	@Test
	public void cleanFingerErasesTheFingersRecord() throws IOException {
		enrol(FINGER_A, "finger A", 1);
		enrol(FINGER_B, "finger B", 2);
		// After cleanFinger(2), B is no longer found, A still is, and the count drops to 1.
		assertTrue(fingerprint.cleanFinger(2));
		assertEquals("", search(FINGER_B));
		assertEquals("finger A", search(FINGER_A));
		assertEquals(1, fingerprint.haveResiterFingerCount());
	}
}

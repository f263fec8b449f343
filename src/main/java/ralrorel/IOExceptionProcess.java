package ralrorel;

import java.io.IOException;

public final class IOExceptionProcess {
	/**
	 * A negative code above PiccReader.PICC_ChipIDErr (-1 to -3499) is a failure of the driver's
	 * own I/O and throws IOException. 0, positive codes and the reader's own codes return.
	 */
	public static void assertIOException(int code) throws IOException {
		if (code < 0 && code > PiccReader.PICC_ChipIDErr) {
			throw new IOException("Driver I/O error " + code);
		}
	}
}

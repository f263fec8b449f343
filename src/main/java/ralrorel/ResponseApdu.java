package ralrorel;

/**
 * The card's reply: the data, then SW1 SW2.
 */
public class ResponseApdu {
	private final byte[] bytes;

	public ResponseApdu(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}

package ralrorel;

import java.nio.ByteBuffer;

/**
 * A command APDU to send to the card.
 */
public class CommandApdu {
	private final byte[] apdu;

	public CommandApdu(byte[] apdu) {
		this.apdu = apdu;
	}

	/**
	 * Takes the buffer's remaining bytes and moves its position to the limit.
	 */
	public CommandApdu(ByteBuffer apdu) {
		this.apdu = new byte[apdu.remaining()];
		apdu.get(this.apdu);
	}

	public byte[] getTransmitBytes() {
		return apdu;
	}
}

package ralrorel;

/**
 * A card that the reader found: its state, its type (65 is type A) and its serial number (UID).
 */
public class ContactlessCard {
	private int state;
	private final byte type;
	private final byte[] serialNo;

	public ContactlessCard() {
		this(0, (byte) 0, new byte[0]);
	}

	public ContactlessCard(int state, byte type, byte[] serialNo) {
		this.state = state;
		this.type = type;
		this.serialNo = serialNo;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public byte getType() {
		return type;
	}

	public byte[] getSerialNo() {
		return serialNo;
	}
}

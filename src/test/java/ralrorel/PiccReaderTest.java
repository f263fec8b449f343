/*
 * Tests PiccReader with a card described by the "card" file in STUB_DEVICE_DIR. The file's first
 * byte is the card type and the remaining bytes are the UID. setUp writes a type A card with a
 * four-byte UID and opens the reader, so each test starts with a card in the field. Tests remove
 * or rewrite the file to change the card. The shared callback records the code and the card that
 * search hands to it.
 */
package ralrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PiccReaderTest {
	private static final byte TYPE_A = 65;
	private static final byte[] UID = {0x11, 0x22, 0x33, 0x44};
	private final PiccReader reader = PiccReader.getInstance();
	private int searchRet;
	private ContactlessCard searchCard;
	/**
	 * Keeps what search passed, so tests can compare it with search's return value.
	 */
	private final PiccInterface callback = (ret, card) -> {
		searchRet = ret;
		searchCard = card;
	};

	@Before
	public void setUp() throws Exception {
		putCard(TYPE_A, UID);
		reader.open();
	}

	private static void putCard(byte type, byte[] uid) throws IOException {
		// E.g. type 65 with UID 11 22 33 44 gives the five bytes 41 11 22 33 44.
		byte[] card = new byte[uid.length + 1];
		card[0] = type;
		System.arraycopy(uid, 0, card, 1, uid.length);
		StubDevice.put("card", card);
	}

	private static void assertPiccException(String message, ThrowingRunnable call) {
		assertEquals(message, assertThrows(PiccException.class, call).getMessage());
	}

	@Test
	public void readerCodesAndDriverCodesAreRaisedApart() throws Exception {
		// While closed, transmit raises PiccException with the reader's text; after open, the same
		// call succeeds.
		reader.close();
		assertPiccException("Not Open module", () -> reader.transmit(new CommandApdu(UID)));
		reader.open();
		reader.transmit(new CommandApdu(UID));

		// -5 lies above PICC_ChipIDErr, so it throws; the bound itself passes because the
		// comparison is strict.
		assertThrows(IOException.class, () -> IOExceptionProcess.assertIOException(-5));
		IOExceptionProcess.assertIOException(PiccReader.PICC_ChipIDErr);
		IOExceptionProcess.assertIOException(0);
	}

	@Test
	public void searchHandsTheCardToTheCallback() throws Exception {
		assertEquals(0, reader.search(TYPE_A, 1000, callback));
		assertEquals(0, searchRet);
		// A found card comes back in state 3.
		assertEquals(3, searchCard.getState());
		assertEquals(TYPE_A, searchCard.getType());
		assertArrayEquals(UID, searchCard.getSerialNo());

		// A 31-byte UID and an empty UID both raise the same error.
		putCard(TYPE_A, new byte[31]);
		assertPiccException("UID length error", () -> reader.search(TYPE_A, 1000, callback));
		putCard(TYPE_A, new byte[0]);
		assertPiccException("UID length error", () -> reader.search(TYPE_A, 1000, callback));
	}

	@Test
	public void searchEndsOnTimeoutOrCancel() throws Exception {
		StubDevice.remove("card");
		// With no card, the search ends with TIMEOUT_ERROR, and the callback still runs, with an
		// empty card.
		assertEquals(PiccReader.TIMEOUT_ERROR, reader.search(TYPE_A, 50, callback));
		assertEquals(PiccReader.TIMEOUT_ERROR, searchRet);
		assertEquals(0, searchCard.getSerialNo().length);

		// Stops again and again, as search forgets a stop that came before it.
		Thread stopper = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				reader.searchStop();
			}
		});
		stopper.start();
		// search returns USER_CANCEL once a stop lands while it runs, long before its 10000
		// timeout.
		assertEquals(PiccReader.USER_CANCEL, reader.search(TYPE_A, 10000, callback));
		// interrupt ends the loop, and join waits for it, so no searchStop spills into a later
		// test.
		stopper.interrupt();
		stopper.join();
		assertEquals(PiccReader.USER_CANCEL, searchRet);
	}

	@Test
	public void pollingFindsTheCard() throws Exception {
		// Once searchStart has begun, piccDetected answers with the card, or with null after the
		// card file is gone.
		assertEquals(0, reader.searchStart(TYPE_A));
		assertArrayEquals(UID, reader.piccDetected().getSerialNo());
		StubDevice.remove("card");
		assertNull(reader.piccDetected());
	}

	@Test
	public void transmitGivesTheReplyInEachForm() throws Exception {
		byte[] apdu = {0x00, (byte) 0xA4, 0x04, 0x00};
		byte[] reply = {0x00, (byte) 0xA4, 0x04, 0x00, (byte) 0x90, 0x00};
		assertArrayEquals(reply, reader.transmit(new CommandApdu(apdu)).getBytes());

		byte[] response = new byte[10];
		// The reply is written at the start of response and its length is returned: 6, the four
		// command bytes followed by 90 00.
		assertEquals(6, reader.transmit(apdu, response));
		assertArrayEquals(reply, Arrays.copyOf(response, 6));

		ByteBuffer command = ByteBuffer.wrap(apdu);
		ByteBuffer responseBuffer = ByteBuffer.allocate(10);
		// The buffer form consumes the whole command buffer and writes the reply from position 0
		// of the response array.
		assertEquals(6, reader.transmit(command, responseBuffer));
		assertFalse(command.hasRemaining());
		assertArrayEquals(reply, Arrays.copyOf(responseBuffer.array(), 6));

		// A 546-byte command gives a 548-byte reply, the command plus two status bytes; one more
		// command byte raises the overflow error.
		assertEquals(548, reader.transmit(new CommandApdu(new byte[546])).getBytes().length);
		assertPiccException("Hardware receive data overflow", () -> reader.transmit(new CommandApdu(new byte[547])));
	}

	@Test
	public void felicaFramesItsCommand() {
		// Data {7, 8} with 2 gives four zero bytes, the 2, the data, then 90 00; null data gives
		// null.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 2, 7, 8, (byte) 0x90, 0x00},
				reader.felicaCardSendData(new byte[] {7, 8}, 2));
		assertNull(reader.felicaCardSendData(null, 0));
	}

	@Test
	public void cardControlFollowsTheCard() throws Exception {
		ContactlessCard card = new ContactlessCard(3, TYPE_A, UID);
		// With the card still in the field, waitForRemove throws "Have card" and leaves the state
		// at 3; halt then moves it to 4.
		assertPiccException("Have card", () -> reader.waitForRemove(card));
		assertEquals(3, card.getState());
		reader.halt(card);
		assertEquals(4, card.getState());
		reader.reset(card);

		StubDevice.remove("card");
		// With the card file gone, waitForRemove returns and sets the state to 0.
		reader.waitForRemove(card);
		assertEquals(0, card.getState());
		// With no card present, reset of a type 66 card does not throw, while the type A card
		// raises "Card lost".
		reader.reset(new ContactlessCard(3, (byte) 66, UID));
		assertPiccException("Card lost", () -> reader.reset(card));
	}

	@Test
	public void mifareBlocksAndValues() {
		// Authentication passes when the given UID matches the card's; any other UID gives
		// PICC_AuthErr.
		assertEquals(0, reader.m1Authority('A', (char) 1, new byte[6], UID));
		assertEquals(PiccReader.PICC_AuthErr, reader.m1Authority('A', (char) 1, new byte[6], new byte[] {1, 2, 3, 4}));

		byte[] block = new byte[16];
		for (int i = 0; i < block.length; i++) {
			// Each byte is i*17, so the block runs 0x00, 0x11 ... 0xFF and no two positions match.
			block[i] = (byte) (i * 17);
		}
		byte[] read = new byte[16];
		assertEquals(0, reader.m1WriteBlock((char) 4, block));
		assertEquals(0, reader.m1ReadBlock((char) 4, read));
		assertArrayEquals(block, read);

		int[] value = new int[1];
		assertEquals(0, reader.m1SetValue((char) 5, 1000));
		assertEquals(0, reader.m1ReadValue((char) 5, value));
		assertEquals(1000, value[0]);
		// 1000 plus 0x01020304 (16909060) gives 16910060, stored back in block 5.
		assertEquals(0, reader.m1Operate('+', (char) 5, 0x01020304, (char) 5));
		assertEquals(0, reader.m1ReadValue((char) 5, value));
		assertEquals(1000 + 0x01020304, value[0]);
		// 16910060 minus 16910066 gives -6, stored in block 6.
		assertEquals(0, reader.m1Operate('-', (char) 5, 0x01020304 + 1006, (char) 6));
		assertEquals(0, reader.m1ReadValue((char) 6, value));
		assertEquals(-6, value[0]);
	}
}

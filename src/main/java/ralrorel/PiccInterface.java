package ralrorel;

/**
 * Receives the result of PiccReader.search: 0 and the card found, or an error code and an
 * empty card.
 */
public interface PiccInterface {
	void getContactlessCard(int ret, ContactlessCard contactlessCard);
}

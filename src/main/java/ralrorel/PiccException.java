package ralrorel;

/**
 * A contactless reader error, with the text of its code.
 */
public class PiccException extends Exception {
	public PiccException(String message) {
		super(message);
	}
}

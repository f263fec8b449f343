package ralrorel;

/**
 * The socket service that BarcodeReader holds. Nothing in the library calls it yet.
 */
public class SocketService {
}

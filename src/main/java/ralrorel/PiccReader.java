/*
 * Controls a contactless card reader through native calls in a library that is loaded at class
 * initialization, and exposes them through one shared instance. On the open, close, info,
 * transmit, remove, halt and reset paths, a nonzero native code goes first to
 * IOExceptionProcess.assertIOException; if that returns, a PiccException is thrown whose text
 * comes from getExceptionMessage. The m1 methods and searchStart return raw codes instead. The
 * search method polls until a card is found, the time runs out or searchStop cancels it, then
 * reads the card's type and serial number and hands the outcome to a PiccInterface callback.
 * transmit sends a CommandApdu and parses a reply that starts with a length prefix.
 */
package ralrorel;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The class of controlling the contactless card reader
 *
 */
public final class PiccReader {
	private static final String TAG = "PiccReader";
	private static final boolean LOCAL_DEBUG = true;

	public static final int USER_CANCEL = -100;
	public static final int TIMEOUT_ERROR = -1005;
	

	public static final int PICC_ChipIDErr = -3500;
	public static final int PICC_OpenErr = -3501;
	public static final int PICC_NotOpen = -3502;
	public static final int PICC_ParameterErr = -3503; 
	public static final int PICC_TxTimerOut = -3504; 
	public static final int PICC_RxTimerOut = -3505;
	public static final int PICC_RxDataOver = -3506;

	public static final int PICC_TypeAColl = -3507; 
	public static final int PICC_FifoOver = -3508;
	public static final int PICC_CRCErr = -3509;
	public static final int PICC_SOFErr = -3510;
	public static final int PICC_ParityErr = -3511;
	public static final int PICC_KeyFormatErr = -3512;

	public static final int PICC_RequestErr = -3513;
	public static final int PICC_AntiCollErr = -3514;
	public static final int PICC_UidCRCErr = -3515;
	public static final int PICC_SelectErr = -3516;
	public static final int PICC_RatsErr = -3517;
	public static final int PICC_AttribErr = -3518;
	public static final int PICC_HaltErr = -3519;

	public static final int PICC_OperateErr = -3520;
	public static final int PICC_WriteBlockErr = -3521;
	public static final int PICC_ReadBlockErr = -3522;
	public static final int PICC_AuthErr = -3523;
	public static final int PICC_ApduErr = -3524;
	public static final int PICC_HaveCard = -3525;

	public static final int PICC_Collision = -3526;
	public static final int PICC_CardTyepErr = -3527;
	public static final int PICC_CardStateErr = -3528;
	public static final int PICC_PCBErr = -3529;
	public static final int PICC_UidLenErr = -3530;
	public static final int PICC_ATAErr = -3531;
	public static final int PICC_ATBErr = -3532;
	public static final int PICC_NoCard = -3533;	
	public static final int PICC_PROTOCOLErr = -4000;

	/**
	 * Set by searchStop and read by the polling loop in search; volatile makes a write from
	 * another thread visible to that loop without locking.
	 */
	private volatile boolean isCancel = false;
	
	private static class PiccReaderHolder {  
        private static PiccReader piccReader = new PiccReader();
    } 
	
	public static PiccReader getInstance() {
		return PiccReaderHolder.piccReader;
	}
	
	private PiccReader() {
	}

	static {
		System.load("/system/lib/libpospicc.so");
	}
	
    /**
     * Any code not listed, USER_CANCEL and TIMEOUT_ERROR included, falls to the default text.
     */
    private String getExceptionMessage(int reason){  
    	String exceptionMessage;    	 
        switch (reason){
	        case PICC_PROTOCOLErr: exceptionMessage = "Card protocol error"; break;  
	        case PICC_NoCard: exceptionMessage = "Card lost"; break;  
	        case PICC_ATBErr: exceptionMessage = "ATB error"; break;  
	        case PICC_ATAErr: exceptionMessage = "ATA error"; break;  
	        case PICC_UidLenErr: exceptionMessage = "UID length error"; break;  
	        case PICC_PCBErr: exceptionMessage = "PCB error"; break;  
	        case PICC_CardStateErr: exceptionMessage = "Card state error"; break;  
	        case PICC_CardTyepErr: exceptionMessage = "Card type error"; break;  
	        case PICC_Collision: exceptionMessage = "Collision, more than one card!"; break;  
	        case PICC_HaveCard: exceptionMessage = "Have card"; break;  
	        case PICC_ApduErr: exceptionMessage = "Apdu error"; break;  
	        case PICC_AuthErr: exceptionMessage = "Authentication failed"; break;  
	        case PICC_ReadBlockErr: exceptionMessage = "Read block error"; break;	    	  
	        case PICC_WriteBlockErr: exceptionMessage = "Write block error"; break;
	        case PICC_OperateErr: exceptionMessage = "Operate card error"; break;
	        case PICC_HaltErr: exceptionMessage = "Halt card error"; break;
	        case PICC_AttribErr: exceptionMessage = "attribute error"; break;
	        case PICC_RatsErr: exceptionMessage = "RATS error"; break;
	        case PICC_SelectErr: exceptionMessage = "Select card error"; break;
	        case PICC_UidCRCErr: exceptionMessage = "UID CRC error"; break;
	        case PICC_AntiCollErr: exceptionMessage = "Anti-collision fail"; break;
	        case PICC_RequestErr: exceptionMessage = "Request error"; break;
	        case PICC_KeyFormatErr: exceptionMessage = "Key format error"; break;
	        case PICC_ParityErr: exceptionMessage = "Parity error"; break;
	        case PICC_SOFErr: exceptionMessage = "SOF error"; break;
	        case PICC_CRCErr: exceptionMessage = "CRC error"; break;
	        case PICC_FifoOver: exceptionMessage = "Hardware fifo overflow"; break;
	        case PICC_TypeAColl: exceptionMessage = "Type A collision"; break;
	        case PICC_RxDataOver: exceptionMessage = "Hardware receive data overflow"; break;
	        case PICC_RxTimerOut: exceptionMessage = "Hardware receive timeout"; break;
	        case PICC_TxTimerOut: exceptionMessage = "Hardware Send timeout"; break;
	        case PICC_ParameterErr: exceptionMessage = "Parameter error"; break;
	        case PICC_NotOpen: exceptionMessage = "Not Open module"; break;
	        case PICC_OpenErr: exceptionMessage = "Open module error"; break;
	        case PICC_ChipIDErr: exceptionMessage = "Chip ID error"; break;
	        default: exceptionMessage = "unkown error"; break;	
        }	      
        return exceptionMessage;  
    }	
    
	/**
	 * Always throws, and callers on error paths rely on this to stop before they use any result.
	 */
	private void processLocalException(int result) throws PiccException {
		throw new PiccException(getExceptionMessage(result));
	}
    
	/**
	 * Open the contactless module
	 */
	public void open() throws PiccException, IOException {
		
		int ret = _picc_open();

		// Zero is the only success value; any other code is checked by assertIOException first
		// and, if that returns, is turned into a PiccException.
		if (0 != ret) {
			IOExceptionProcess.assertIOException(ret);
			processLocalException(ret);
		}
	}
	
	/**
	 * Close the contactless module
	 */
	public void close() throws PiccException, IOException {
		
		int ret = _picc_close();

		if (0 != ret) {
			IOExceptionProcess.assertIOException(ret);
			processLocalException(ret);
		}
	}
	
	/**
	 * Searches for a contactless smart card within range until one is found,
	 * the timeout expires or the search is cancelled.
	 * @return 0 when a card was found, otherwise an error code
	 */
	public int search(byte cardType, int timeoutMS, PiccInterface piccInterface) throws PiccException, IOException {
		
		int ret = _picc_start_search((char) cardType);
		
		// A failed start returns its code at once, and the callback is not called.
		if (0 != ret) {
			return ret;
		}
		
		ContactlessCard contactlessCard = new ContactlessCard();
		long start = System.currentTimeMillis();
		long end = 0;
		// Cleared here, so a searchStop made before search begins has no effect on it.
		isCancel = false;
		// Busy-waits without sleeping and tests the timeout, then cancellation, then card
		// presence. Timeout and cancel both stop the native search, while a detected card does
		// not. Example: with timeoutMS 500, TIMEOUT_ERROR is set once 500 ms pass with no card;
		// with 0 or less it is set on the first pass.
		while (true) {
			end = System.currentTimeMillis();
			if (end - start >= timeoutMS) {
				ret = TIMEOUT_ERROR;
				IOExceptionProcess.assertIOException(_picc_stop_search());
				break;
			}
			if (isCancel) {
				ret = USER_CANCEL;
				IOExceptionProcess.assertIOException(_picc_stop_search());
				break;
			}
			if (_picc_detected() == 1) {
				// If reading the info throws, the exception leaves search and the callback is
				// skipped.
				contactlessCard = getInfo();
				break;
			}
		}
		// On success ret is still 0 from the start call; on timeout or cancel it holds the
		// negative code, and the card is the empty one built above.
		piccInterface.getContactlessCard(ret, contactlessCard);
		
		return ret;
	}
	
	public void searchStop() {
		isCancel = true;
	}
	
	/**
	 * Read the contactless card information
	 */
	private ContactlessCard getInfo() throws PiccException, IOException {
		// The reply holds the card type at index 0, the serial length at index 1 and the serial
		// from index 2.
		byte[] receive = new byte[0x20];

		int ret = _picc_read_info(receive);
		if (0 != ret) {
			IOExceptionProcess.assertIOException(ret);
			processLocalException(ret);
		}

		byte cardType = receive[0];
		byte serialNoLength = receive[1];
		// Only lengths from 0 to 30 fit after the two header bytes. Since byte is signed, a length
		// byte of 0x80 or more reads as negative and is rejected as well.
		if (serialNoLength < 0 || serialNoLength > receive.length - 2) {
			processLocalException(PICC_UidLenErr);
		}
		byte[] serialNo = new byte[serialNoLength];
		System.arraycopy(receive, 2, serialNo, 0, serialNoLength);
		return new ContactlessCard(3, cardType, serialNo);
	}
	
	/**
	 * Send the data to the contactless smart card.
	 */
	public ResponseApdu transmit(CommandApdu command) throws PiccException, IOException {
		
		byte[] commandBytes = command.getTransmitBytes();
		byte[] responseBytes = new byte[550];
		
		int ret = _picc_command(commandBytes, responseBytes);
		if (0 != ret) {
			IOExceptionProcess.assertIOException(ret);
			processLocalException(ret);
		}
		
		// The reply starts with a two-byte big-endian length, and that length plus two more bytes
		// are copied from offset 2. Example: header bytes 0x01 0x02 give 258, so 260 bytes are
		// copied. The check keeps the copy inside the 550-byte buffer, so 546 is the largest
		// length accepted.
		int responseApduLength = (responseBytes[0] & 0xFF) << 8;
		responseApduLength += responseBytes[1] & 0xFF;
		if (responseApduLength + 2 > responseBytes.length - 2) {
			processLocalException(PICC_RxDataOver);
		}
		byte[] responseApdu	= new byte[responseApduLength + 2];
		System.arraycopy(responseBytes, 2, responseApdu, 0, responseApdu.length);
		
		return new ResponseApdu(responseApdu);
	}

	/**
	 * Send the data to the contactless smart card.
	 */
	public int transmit(ByteBuffer command, ByteBuffer response) throws PiccException, IOException {
		// From its current position, response must have room for the whole reply or put throws;
		// the position moves forward by the returned count.
		ResponseApdu responseApdu = transmit(new CommandApdu(command));
		byte[] binaryResponse = responseApdu.getBytes();
		response.put(binaryResponse);
		return binaryResponse.length;
	}

	/**
	 * Send the data to the contactless smart card.
	 */
	public int transmit(byte[] command, byte[] response) throws PiccException, IOException {
		ResponseApdu responseApdu = transmit(new CommandApdu(command));
		byte[] binaryResponse = responseApdu.getBytes();
		// The response array must be at least as long as the reply, or arraycopy throws.
		System.arraycopy(binaryResponse, 0, response, 0, binaryResponse.length);
		return binaryResponse.length;
	}
	
	public byte[] felicaCardSendData(byte[] sendData, int dataLen) {
		if (sendData == null) {
			return null;
		}
		
		int nRet = -1;
		byte[] response=new byte[1024];

		// The command is four zero bytes, then dataLen as one byte (only its low 8 bits kept),
		// then the first dataLen bytes of sendData. A dataLen beyond sendData.length makes the
		// copy throw. Example: dataLen 3 gives an 8-byte command.
		byte[] command = new byte[dataLen + 5];
		byte[] commandHead = new byte[4];
		System.arraycopy(commandHead, 0 , command, 0, 4);
		command[4] = (byte)dataLen;
		System.arraycopy(sendData, 0 , command, 5, dataLen);
		
		try {
			nRet = transmit(command, response);
		
			// Null is returned for an empty reply, and also when transmit throws, after the
			// exception is printed.
			if (nRet > 0) {
				byte[] retData = new byte[nRet];
				System.arraycopy(response, 0 , retData, 0, nRet);
				return retData;
			} else {
				return null;
			}
		} catch (PiccException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;		
	}
	
	/**
	 * Wait for the card to be removed
	 * @param contactlessCard the card; its state is set to 0 afterwards
	 */
	public void waitForRemove(ContactlessCard contactlessCard) throws PiccException, IOException {
		// Nothing is done if the state is already 0. A failed native call throws before setState
		// runs, so the card keeps its old state.
		if (contactlessCard.getState() != 0) {
			int ret = _picc_remove();
			if (ret != 0) {
				IOExceptionProcess.assertIOException(ret);
				processLocalException(ret);
			}
			contactlessCard.setState(0);
		}
	}
	
	/**
	 *  Halt the operating card
	 * @param contactlessCard the card; its state is set to 4 afterwards
	 */
	public void halt(ContactlessCard contactlessCard) throws PiccException, IOException {
		// Works like waitForRemove, but with state 4.
		if (contactlessCard.getState() != 4) {
			int ret = _picc_halt();
			if (ret != 0) {
				IOExceptionProcess.assertIOException(ret);
				processLocalException(ret);
			}
			contactlessCard.setState(4);
		}
	}
	
	/**
	 *  Card reset, only for type A card (type 65)
	 */
	public void reset(ContactlessCard contactlessCard) throws PiccException, IOException {
		// For any other card type this does nothing.
		if (contactlessCard.getType() == 65) {
			int ret = _picc_reset();
			if (0 != ret) {
				IOExceptionProcess.assertIOException(ret);
				processLocalException(ret);
			}
		}
	}
	
	/**
	 * These m1 calls return the native codes directly, with none of the exception handling above.
	 */
	public int m1Authority(char type, char blkNo, byte[] password, byte[] serialNo) {
		return _picc_m1_authority(type, blkNo, password, serialNo);
	}
	
	public int m1ReadBlock(char blkNo, byte[] blkValue) {
		return _picc_m1_read_block(blkNo, blkValue);
	}
	
	public int m1WriteBlock(char blkNo, byte[] blkValue) {
		return _picc_m1_write_block(blkNo, blkValue);
	}
	
	public int m1SetValue(char blkNo, int value) {
		// Builds a 16-byte block: bytes 0-3 hold the value in little-endian order, 4-7 its bitwise
		// inverse, 8-11 the value again, and 12-15 the block number, its inverse, the number and
		// its inverse. Example: value 100 with blkNo 4 gives 64 00 00 00 9B FF FF FF 64 00 00 00
		// 04 FB 04 FB.
		byte[] writeData = new byte[16];
		
	    byte[] writeValue = new byte[4];
	    
	    writeValue[3] = (byte)((value>>24)&0xFF);
	    writeValue[2] = (byte)((value>>16)&0xFF);
	    writeValue[1] = (byte)((value>>8)&0xFF);
	    writeValue[0] = (byte)(value&0xFF);    

	    System.arraycopy(writeValue, 0, writeData, 0, 4);
	    
	    // The inverse is read from writeData, so it must come after the copy above.
	    writeData[4] = (byte) ~writeData[0];
    	writeData[5] = (byte) ~writeData[1];
    	writeData[6] = (byte) ~writeData[2];
    	writeData[7] = (byte) ~writeData[3];
    	
    	System.arraycopy(writeValue, 0, writeData, 8, 4);
    	
    	writeData[12] = (byte) blkNo;
    	writeData[13] = (byte) ~blkNo;
    	writeData[14] = (byte) blkNo;
    	writeData[15] = (byte) ~blkNo;

	    return _picc_m1_write_block(blkNo, writeData);
	}

	public int m1ReadValue(char blkNo, int[] value) {
		byte[] blkValue = new byte[16];
		int ret = _picc_m1_read_block(blkNo, blkValue);
		if (ret == 0) {
			// Reads bytes 0-3 as a little-endian int, the layout m1SetValue writes. value needs at
			// least one element and is written only when the read returns 0.
			int nValue = ((blkValue[0]) & 0xFF) 
					+ (((blkValue[1]) & 0xFF) << 8)
					+ (((blkValue[2]) & 0xFF) << 16)
					+ (((blkValue[3]) & 0xFF) << 24);
			value[0] = nValue;
		}
		return ret;
	}
	
	public int m1Operate(char type, char blkNo, int value, char updateBlkNo) {
		byte[] writeValue = new byte[4];
	    
	    // The value reaches the native call as four little-endian bytes, the same order m1SetValue
	    // uses.
	    writeValue[3] = (byte)((value>>24)&0xFF);
	    writeValue[2] = (byte)((value>>16)&0xFF);
	    writeValue[1] = (byte)((value>>8)&0xFF);
	    writeValue[0] = (byte)(value&0xFF);
	    
	    return _picc_m1_operate(type, blkNo, writeValue, updateBlkNo);
	}
	
	public int searchStart(byte cardType){
		return _picc_start_search((char) cardType);
	}
	
	/**
	 * Checks once without waiting. Null comes back when no card is present, or when reading the
	 * info or resetting a type 65 card throws; the exception is printed first.
	 */
	public ContactlessCard piccDetected(){
		if (_picc_detected() == 1) {
			ContactlessCard contactlessCard = new ContactlessCard();
			try {
				contactlessCard = getInfo();
				if (contactlessCard.getType() == 65) {
					Log.e(TAG, "ContactlessCard.TYPE_A");
					int ret = _picc_reset();
					if (0 != ret) {
						IOExceptionProcess.assertIOException(ret);
						processLocalException(ret);
					}
				}
				return contactlessCard;
			} catch (PiccException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}		
		return null;
	}
		
	private native int  _picc_open();
	private native int  _picc_close();
	private native int  _picc_start_search(char card_type);
	private native int  _picc_stop_search();
	private native int  _picc_detected();
	private native int  _picc_read_info(byte[] info);
	private native int  _picc_command(byte[] send, byte[] receive);
	private native int  _picc_remove();
	private native int  _picc_halt();
	private native int  _picc_reset();
	private native int  _picc_m1_authority(char keytype, char sectno, byte[] key, byte[] uid);
	private native int  _picc_m1_read_block(char blockno, byte[] data);
	private native int  _picc_m1_write_block(char blockno, byte[] data);
	private native int  _picc_m1_operate(char type, char blockno, byte[] value, char ucpos);
	

}

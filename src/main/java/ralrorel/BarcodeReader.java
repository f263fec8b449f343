/*
 * Drives a barcode scanner module through a native library that is loaded from the system lib
 * directory when the class is initialized. The single instance from getInstance forwards each call
 * to a public static wrapper, which logs and then calls the matching private native method, so the
 * instance holds no scanner state of its own. Callers open the module first and may then set the
 * delay, illumination or aiming pattern. Each scan starts the scanner, reads into a buffer and
 * wraps the byte count and buffer in a BarcodeResult, and close ends the session.
 */
package ralrorel;

import android.util.Log;

import java.io.IOException;

public final class BarcodeReader {
	private static final String TAG = "BarcodeReader";
	
	// exception
	public static final int OUT_OF_POWER 	= -5000;
	public static final int TIMEOUT_ERROR 	= -5001;
	public static final int READ_FAIL 		= -5002;
	
	// bar code reader type
	public static final int BARCODE_MD 			= 0;
	public static final int BARCODE_NEWLOAD 	= 1;
	public static final int BARCODE_MDI3X00 	= 2;
	public static final int BARCODE_UE966 		= 3;
	public static final int BARCODE_NEWLOAD_3296 = 4;
	
	// command meaning
	private static final String OPEN_DEVICE			= "BC00"; /* Open the module */
	private static final String CLOSE_DEVICE		= "BC01"; /* Close the module */
	private static final String GET_DEVICE_STATE	= "BC02";
	private static final String SET_READER			= "BC03";
	private static final String SCAN_BARCODE		= "BC04";
	private static final String SET_SCAN_MODE 		= "BC05";
	private static final String SET_SCAN_DELAY 		= "BC06"; /* Setting timeout */
	
	/**
	 * Pairs the native read result with the buffer it filled: zero or more is the number of valid
	 * leading bytes, and a negative value is an error code.
	 */
	public static class BarcodeResult {
		private final int result; 
		private final byte[] rawBytes; 
		
		public BarcodeResult(int result, byte[] rawBytes) { 
			this.result = result; 
			this.rawBytes = rawBytes; 
		} 
		
		public int getResult() { 
			return result; 
		} 
				
		/**
		 * Returns a new array holding only the first result bytes, so changes to it do not reach
		 * the scan buffer; a negative result gives an empty array. Example: result 5 copies
		 * rawBytes[0..4].
		 */
		public byte[] getRawBytes() { 
			byte[] retRawBytes = new byte[0];
			if (result >= 0) {
				retRawBytes = new byte[result];
				System.arraycopy(rawBytes, 0, retRawBytes, 0, retRawBytes.length);
			}			
			return retRawBytes; 
		} 
		
		/**
		 * Decodes the first result bytes with the platform default charset; a result of zero or
		 * below gives an empty string.
		 */
		public String getText() { 
			if (result >= 0) {
				return new String(rawBytes, 0, result);
			} else {
				return "";
			}
		} 
		
		public String getFormat() { 
			return "";
		}
	} 

	private final static int MAX_BUFFER_LENGTH = 10000;

	static {
		// Runs once at class initialization, so the library is bound before any native method
		// below can be called.
		System.load("/system/lib/libbarcodereader.so");		
	}

	/**
	 * The holder is only initialized on the first getInstance call, so the JVM creates the single
	 * instance lazily and only once.
	 */
	private static class BarcodeReaderHolder {
		private static BarcodeReader barcodeReader = new BarcodeReader();
	}

	public static BarcodeReader getInstance() {		
		return BarcodeReaderHolder.barcodeReader;
	}
		
	private SocketService socketService;
	
	private BarcodeReader() {

	}
	
	/**
	 * Only a negative native result counts as failure, and its code goes into the message; close
	 * and getState pass results through unchecked.
	 */
	public void open() throws IOException {
		int ret = barcode_open();
		if (ret < 0) {
			throw new IOException("Open barcode module error " + ret);
		}
	}
	
	public void close() throws IOException {
		barcode_close();
	}
	
	public int getState() throws IOException {
		return barcode_getstate();
	}
	
	public int set(byte[] setting, int settingLength) throws IOException{
		return barcode_set(setting, settingLength); 
	}
		
	/**
	 * The return value of the start call is not checked, so a failure there shows only through the
	 * read length. Example: a read length of 12 gives a result whose text is the first 12 of the
	 * 3072 buffer bytes.
	 */
	public BarcodeResult scan() throws IOException {
		int readLength = 0;

		byte[] rawBytes = new byte[3072];
		barcode_startscan();
		readLength = barcode_getdata(rawBytes);

		Log.v(TAG, "len =" + readLength + "  rawBytes:" + rawBytes);
		
		return new BarcodeResult(readLength, rawBytes);
	}
	
	/**
	 * Setting the timeout <p>
	 * need open device first
	 * @param timeout100Ms the unit is 1/10 s, legal range[0,99]
	 */
	public void delay(int timeout100Ms) {
		// The check runs before the native call, so an out-of-range value never reaches the
		// module. Example: 25 means 2.5 seconds, while 100 or -1 throws.
		if (timeout100Ms < 0 || timeout100Ms > 99) {
			throw new IllegalArgumentException("Parameter is illegal, timeout100Ms should range from 0 to 99");
		}
		barcode_setdelay(timeout100Ms);
	}

	public void stop(){
		barcode_stopscan();
	}
	
	/**
	 * Set camera fill light <p>
	 * need open device first
	 * @param setting 0 or 1
	 * @throws IOException 
	 */
	public void setIllumination(int setting) throws IOException {
		// Only the two NEWLOAD types are handled, and any other type makes this a no-op. It first
		// sends settingBytes, then settingmode0 for 0 or settingmode1 for 1; any other value sends
		// only the first command, and the set results are ignored.
		if((barcode_gettype() == BARCODE_NEWLOAD) || (barcode_gettype() == BARCODE_NEWLOAD_3296)) {
			byte[] settingBytes = {0x4E, 0x4C, 0x53, 0x30, 0x30, 0x30, 0x36, 0x30, 0x31, 0x30};
			byte[] settingmode0 = {0x4E, 0x4C, 0x53, 0x30, 0x32, 0x30, 0x30, 0x30, 0x32, 0x30};
			byte[] settingmode1 = {0x4E, 0x4C, 0x53, 0x30, 0x32, 0x30, 0x30, 0x30, 0x30, 0x30};
			set(settingBytes, settingBytes.length);
			if (setting == 0) {
				set(settingmode0, settingmode0.length);
			} 
			if(setting == 1) {
				set(settingmode1, settingmode1.length);
			}
		}
	}
	/**
	 * Setting aiming pattern <p>
	 * need open device first
	 * @throws IOException 
	 */
	public int setAimingPattern(int setting) throws IOException {
		if (setting < 0 || setting > 3) {
			throw new IllegalArgumentException("Setting is illegal");
		}
		
		byte[] settingBytes = {0x16, 0x4D, 0x0D, 0x39, 0x30, 0x30, 0x32, 0x44, 0x30, 0x30, 0x2E};
		
		// Setting 0 keeps the array as written, and settings 1 to 3 put 0x31, 0x32 or 0x33 at
		// index 9 before the bytes are sent.
		if (setting == 1) {
			settingBytes[9] = 0x31;   
		}else if (setting == 2) {
			settingBytes[9] = 0x32;
		}else if (setting == 3) {
			settingBytes[9] = 0x33;
		}
		
		return set(settingBytes, settingBytes.length);
	}
			
	/**
	 * Each static wrapper below logs at info level and then delegates to the native method of the
	 * same name with a leading underscore, returning its result unchanged.
	 */
	static public int barcode_open(){
		Log.i(TAG, "barcode_open ########################");
		return _barcode_open();
	}
	
	static public void barcode_close(){
		Log.i(TAG, "barcode_close #######################");
		_barcode_close();
	}
	
	static public int barcode_getstate(){
		Log.i(TAG, "barcode_getstate ########################");
		return _barcode_getstate();
	}

	static public int barcode_set( byte[] data, int len){
		Log.i(TAG, "barcode_set ########################");	
		return _barcode_set( data, len);
	}
	
	static public int barcode_startscan(){
		Log.i(TAG, "barcode_startscan ########################");	
		return _barcode_startscan();
	}
	
	static public void barcode_stopscan(){
		Log.i(TAG, "barcode_stopscan ########################");	
		_barcode_stopscan();
	}
	
	static public  int barcode_getdata( byte[] data){
		Log.i(TAG, "barcode_getdata ########################");	
		return _barcode_getdata(data);
	}
	
	static public int barcode_gettype(){
		Log.i(TAG, "barcode_gettype ########################");	
		return _barcode_gettype();
	}
	
	static public  void barcode_settype( int type){
		Log.i(TAG, "barcode_settype type=" + type);
		_barcode_settype(type);
	}
	
	static public int barcode_checktype(){
		Log.i(TAG, "barcode_checktype ########################");	
		return _barcode_checktype();
	}
	
	static public  void barcode_defaulsetting(){
		Log.i(TAG, "barcode_defaulsetting ########################");	
		_barcode_defaulsetting();
	}
	
	static public  void barcode_setdelay(int timeout_100ms){
		Log.i(TAG, "barcode_setdelay timeout_100ms=" + timeout_100ms);
		_barcode_setdelay(timeout_100ms);
	}
	
	static public  void barcode_setillumination(int mode) {
		Log.i(TAG, "barcode_setillumination mode=" + mode);
		_barcode_setillumination(mode);
	}
		
	
	private static native int _barcode_open();
	private static native void _barcode_close();
	private static native int _barcode_getstate();
	private static native int  _barcode_set(byte[] data, int len);
	private static native int _barcode_startscan();
	private static native void _barcode_stopscan();
	private static native int _barcode_getdata(byte[] data);
	private static native int _barcode_gettype();
	private static native void _barcode_settype(int type);
	private static native int _barcode_checktype();
	private static native void _barcode_defaulsetting();
	private static native void _barcode_setdelay(int timeout_100ms);
	private static native void _barcode_setillumination(int mode);

}

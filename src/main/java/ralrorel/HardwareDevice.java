/*
 * Reads a serial number from the first line of a fixed file and returns it cut to at most 14
 * characters, through one lazily created shared instance.
 */
package ralrorel;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public final class HardwareDevice {
	private static final String TAG = "HardwareDevice";
	private static final String SN_FILE_PATH = "/data/data/com.android.systemui/files/sn.txt";
	private static class HardwareDeviceHolder {  
        private static HardwareDevice hardwareDevice = new HardwareDevice();
    } 
	
	public static HardwareDevice getInstance() {
		return HardwareDeviceHolder.hardwareDevice;
	}
	
	private HardwareDevice() {
	}
	
	/**
	 * Reads the serial number from the SN file, at most 14 characters<br>
	 * @return Serial number
	 */
	@SuppressLint("NewApi")
	public String getDeviceID () {
		String strSN = getSN();
		if(strSN == null || strSN.isEmpty()) {
			strSN = "";
		}
		
		// Example: a 20-character line is cut to its first 14.
		if (strSN.length() > 14) {
			strSN = strSN.substring(0, 14);
		}
		
		return strSN;
	}
	
	/**
	 * Gives the first line, an empty string when opening or reading throws, or null for an empty
	 * file, because readLine then returns null.
	 */
	private String getSN(){
		String sn = "";		
		try {
			FileReader file = new FileReader(SN_FILE_PATH);
			BufferedReader reader = new BufferedReader(file, 32);
			sn = reader.readLine();
			file.read();
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sn;

	}
}

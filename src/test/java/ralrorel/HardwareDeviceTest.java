/*
 * Checks that getDeviceID takes the first line of the system UI's sn.txt, cut to 14 characters,
 * and returns an empty string when the file is empty.
 */
package ralrorel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HardwareDeviceTest {
	@Test
	public void deviceIdIsTheSnFilesFirstLineCutTo14() throws IOException {
		File sn = new File("/data/data/com.android.systemui/files/sn.txt");
		sn.getParentFile().mkdirs();
		Files.write(sn.toPath(), "ABCDEFGHIJKLMNOPQ\nsecond line\n".getBytes());
		// The 17 letters on the first line give their first 14.
		assertEquals("ABCDEFGHIJKLMN", HardwareDevice.getInstance().getDeviceID());
		Files.write(sn.toPath(), new byte[0]);
		assertEquals("", HardwareDevice.getInstance().getDeviceID());
	}
}

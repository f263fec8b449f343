package ralrorel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * What lies in front of the stand-ins of stubs/: files in the folder named by STUB_DEVICE_DIR.
 */
final class StubDevice {
	static File file(String name) {
		File dir = new File(System.getenv("STUB_DEVICE_DIR"));
		dir.mkdirs();
		return new File(dir, name);
	}

	static void put(String name, byte[] bytes) throws IOException {
		Files.write(file(name).toPath(), bytes);
	}

	static void remove(String name) {
		file(name).delete();
	}
}

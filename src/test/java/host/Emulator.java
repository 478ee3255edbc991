package host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Starts a MIDlet in MicroEmulator inside the test's JVM, as the README's start command does
 * (same device file and descriptor), with the system class loader so that a test sees the
 * MIDlet's classes, and drives it with the device's key codes.
 */
public final class Emulator {

	/** The device's key codes (devices/*&#47;device.xml). */
	public static final int UP = -1, LEFT = -2, RIGHT = -5, DOWN = -6, SELECT = -20, SOFT_LEFT = -21,
			SOFT_RIGHT = -22;

	/** What the MIDlet printed to System.err (the games print the exceptions they catch there). */
	public static final ByteArrayOutputStream err = new ByteArrayOutputStream();

	/** The URLs the MIDlet asked the platform to open. */
	public static final List<String> requests = new ArrayList<String>();

	private Emulator() {
	}

	/** Starts the MIDlet with suite.jad plus the given "Name: value" descriptor lines. */
	public static void start(String device, String midlet, String... properties) throws IOException {
		final PrintStream console = System.err;
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				err.write(b);
				console.write(b);
			}
		}, true));
		File jad = File.createTempFile("suite", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write(new String(Files.readAllBytes(Paths.get("suite.jad")), "UTF-8"));
		for (String line : properties) {
			out.write(line + "\n");
		}
		out.close();
		Headless.main(new String[] { "--device", device, "--appclassloader", "system", midlet, "--propertiesjad",
				jad.getPath() });
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator(new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() {
				return host.getRecordStoreManager();
			}

			public Launcher getLauncher() {
				return host.getLauncher();
			}

			public String getAppProperty(String key) {
				return host.getAppProperty(key);
			}

			public InputStream getResourceAsStream(String name) {
				return host.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				requests.add(url);
				return false;
			}

			public void notifyDestroyed(MIDletContext context) {
				host.notifyDestroyed(context);
			}

			public void destroyMIDletContext(MIDletContext context) {
				host.destroyMIDletContext(context);
			}

			public int checkPermission(String permission) {
				return host.checkPermission(permission);
			}
		});
	}

	public static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, then gives the game loop time to read it. */
	public static void press(int key) throws InterruptedException {
		hold(key);
		release(key);
	}

	public static void hold(int key) throws InterruptedException {
		display().keyPressed(key);
		Thread.sleep(200);
	}

	public static void release(int key) throws InterruptedException {
		display().keyReleased(key);
		Thread.sleep(200);
	}

	/** Waits up to the given time for a condition; true when it holds. */
	public static boolean waitFor(long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		return condition.call();
	}
}

package zz.playw.j2me.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourceManager {

	private static ResourceManager instance;

	// Files read ahead by preload, by name, until release or clearCache drops them.
	private Hashtable cache = new Hashtable();

	public static ResourceManager getInstance() {
		if (instance == null) {
			instance = new ResourceManager();
		}

		return instance;
	}

	// Images load from /r/ in the jar.
	public static Image loadImage(String name) {
		return loadImage("/r/", name);
	}

	/**
	 * An image from a folder of the jar (each game has its own); on IOException the trace is
	 * printed and null is returned.
	 */
	public static Image loadImage(String folder, String name) {
		try {
			return Image.createImage(folder + name);
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public final byte[] loadBytes(String name) {
		byte[] data = (byte[]) cache.get(name);
		if (data != null) {
			return data;
		}
		return loadBytes("/r/", name);
	}

	/** A file from a folder of the jar, read without the cache. */
	public static byte[] loadBytes(String folder, String name) {
		try {
			// Any failure, including a missing resource, prints a message and returns null. Data
			// is copied in 100-byte chunks.
			DataInputStream in = new DataInputStream(ResourceManager.class.getResourceAsStream(folder + name));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[100];
			int bytesRead;
			while ((bytesRead = in.read(buf)) != -1) {
				out.write(buf, 0, bytesRead);
			}

			return out.toByteArray();
		} catch (Exception e) {
			System.out.println("Err loading " + name + ": " + e.getMessage());
			return null;
		}
	}

	public final void preload(String[] names) {
		for (int i = 0; i < names.length; i++) {
			// A file that cannot be read is left out of the cache.
			byte[] data = loadBytes(names[i]);
			if (data != null) {
				cache.put(names[i], data);
			}
		}
	}

	public final void release(String name) {
		cache.remove(name);
	}

	public final void clearCache() {
		cache.clear();
		System.gc();
	}

}

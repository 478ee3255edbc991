package game.racer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

	private static ResourceLoader instance;

	public static ResourceLoader getInstance() {
          if (instance == null) {
              instance = new ResourceLoader();
          }

		return instance;
	}

	public static Image loadImage(String name) {
			Image img = null;
			try {
				// Images load from /x/ in the jar; on IOException the trace is printed and null is
				// returned.
				img = Image.createImage("/x/" + name);
			} catch (IOException ex) {
				ex.printStackTrace();
				return img;
			}
			return img;
	}
	
	public final byte[] loadBytes(String name) {
		try {
			// Any failure, including a missing resource, prints a message and returns null. Data
			// is copied in 100-byte chunks.
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/x/" + name));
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

}

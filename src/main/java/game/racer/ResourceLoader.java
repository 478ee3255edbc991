/*
 * Loads images and raw bytes from the /x/ resource folder through ResourceManager; images through
 * a static method, bytes through the lazily created singleton.
 */
package game.racer;

import javax.microedition.lcdui.Image;

import zz.playw.j2me.util.ResourceManager;

public final class ResourceLoader {

	private static ResourceLoader instance;

	public static ResourceLoader getInstance() {
          if (instance == null) {
              instance = new ResourceLoader();
          }

		return instance;
	}

	public static Image loadImage(String name) {
		// Images load from /x/ in the jar.
		return ResourceManager.loadImage("/x/", name);
	}
	
	public final byte[] loadBytes(String name) {
		return ResourceManager.loadBytes("/x/", name);
	}

}

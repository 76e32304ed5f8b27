/* Stand-in for the phone's JSR-184 (M3G) implementation: the M3G file loader, which loads nothing here. */
package javax.microedition.m3g;

import java.io.IOException;

public class Loader {

	private Loader() {
	}

	public static Object3D[] load(String name) throws IOException {
		if (name == null) {
			throw new NullPointerException("name is null");
		}
		throw new IOException("the M3G stand-in loads no files: " + name);
	}
}

/*
 * Delegates each registry operation to WinJNI; the constructor catches any Throwable from creating
 * it, such as a native library failing to load, and leaves reg null so isAvailable reports false.
 */
package com.t4l.util.win32.registry;

import com.t4l.error.ErrorManager;
import com.t4l.util.jni.WinJNI;

/** Registry tool backed by native calls; unavailable if the dlls can't be loaded. */
public class JNIRegTool implements RegTool {

	private WinJNI reg;

	public JNIRegTool() {
		try {
			reg = new WinJNI();
		} catch(Throwable t) {
			ErrorManager.println(t);
		}
	}

	public String get(String root, String path, String value) throws Exception {
		return WinJNI.getRegistry(root, path, value);
	}

	/**
	 * Unlike the reg-command tool, reports no subkeys as an empty array rather than null.
	 */
	public String[] getSubkeys(String root, String path) {
		try {
			String[] r = reg.getSubkeys(root, path);
			if(r!=null) return r;
		} catch(RuntimeException e) {
			ErrorManager.println(e);
		}

		return new String[0];
	}

	public boolean isAvailable() { return reg!=null; }

	public boolean keyExists(String root, String path) throws Exception {
		return reg.keyExists(root, path);
	}

	public void put(String root, String path, String value, String string_value) throws Exception {
		reg.putRegistry(root, path, value, string_value);
	}
}

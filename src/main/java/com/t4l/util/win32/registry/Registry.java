/*
 * Static facade that lazily picks one RegTool and routes lookups of application settings, shell
 * folders and processor details through it. init tries JNIRegTool first, loaded by name so any
 * failure falls through, then DefaultRegTool, keeping the first that reports itself available.
 * Each public accessor returns null or false, or does nothing, off Windows or when no tool loaded.
 * Application values live under SOFTWARE\Tech4Learning\<app> in HKLM and may carry a _V<version>
 * suffix.
 */
package com.t4l.util.win32.registry;

import com.t4l.OSTricks;

/**   Registry Tool (NOTE: Only does strings for now)  */
public class Registry {
	public static String HKLM = "HKLM";
	public static String HKCU = "HKCU";
	public static String PATH_T4L = "SOFTWARE\\Tech4Learning";
	public static String PATH_SHELLFOLDERS = 
		"Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
	public static String VALUE_VERSION="VERSION";
	public static String VALUE_REGCODE="REGCODE";
	public static String VALUE_INSTALL_LOC="INSTALL_LOC";
	public static String VALUE_INSTALL_DATE="INSTALL_DATE";
	public static String VALUE_PERSONAL = "Personal";
	public static String VALUE_MYVIDEO = "My Video";
	public static String VALUE_MYPICTURES = "My Pictures";
	public static String VALUE_MYVIDEOS = "My Video";
	public static String VALUE_MYMUSIC = "My Music";
	public static String VALUE_LOCALAPPDATA = "Local AppData";
	public static String VALUE_DESKTOP = "Desktop";
	public static String VALUE_APPDATA = "AppData";
	public static String VALUE_RECENT = "Recent";
	
	/**
	 * Null after init means neither tool was usable; inited keeps init from choosing again, so a
	 * failed choice is not retried.
	 */
	static private RegTool regtool;
	static private boolean inited = false;


	private static void init() {
		if(inited) return;
		// Off Windows no tool is created, leaving regtool null for good.
		if(!OSTricks.usingWindows) { 
			inited = true; return; 
		}

		try {
			Class jniClass = Class.forName("com.t4l.util.win32.registry.JNIRegTool");
			regtool = (RegTool)jniClass.newInstance();
			if(regtool!=null && !regtool.isAvailable())
				regtool = null;
		} catch(Exception e) {}

		if(regtool==null) {	
			regtool = new DefaultRegTool();
			if(!regtool.isAvailable())
				regtool = null;	
		}
	
		if( regtool != null) {
			System.out.println("Registry Tool: " + regtool.getClass());
		} else System.err.println("Registry Tool: NOT LOADED");

		inited = true;
	}

	public static void dumpCommonValues() {
		if(!OSTricks.usingWindows) return;
		System.out.println("Version="+ getAppValue("Twist", -1, VALUE_VERSION));
		System.out.println("Registration="+ getAppValue("Twist", -1, VALUE_REGCODE));
		System.out.println("Install loc="+ getAppValue("Twist", -1, VALUE_INSTALL_LOC));
		System.out.println("Media loc="+ getT4LMediaFolder());
		System.out.println("My Documents="+ getShellFolder(VALUE_PERSONAL));
		System.out.println("Desktop="+ getShellFolder(VALUE_DESKTOP));
		System.out.println("My Video="+ getShellFolder(VALUE_MYVIDEO));
		System.out.println("My Pictures="+ getShellFolder(VALUE_MYPICTURES));
		System.out.println("My Music="+ getShellFolder(VALUE_MYMUSIC));
		System.out.println("Local AppData="+ getShellFolder(VALUE_LOCALAPPDATA));
		System.out.println("AppData="+ getShellFolder(VALUE_APPDATA));
		System.out.println("CPU="+ getCPU());
	}

	
	public static String get(String root, String path, String value) {
		init();
		if(regtool==null) return null;
		try {
			return regtool.get(root, path, value);
		} catch(Exception e1) {
			e1.printStackTrace();
		}
		return null;
	}

	public static String[] getSubkeys(String path) {
		init();
		if(regtool==null) return null;
		// The root is always HKLM; only the path varies.
		return regtool.getSubkeys(HKLM, path);
	}


	public static void put(String root, String path, String value, String string_value) throws Exception {
		init();
		if(regtool==null) return;
		regtool.put(root, path, value, string_value);
	}

	public static String getAppValue(String app, String value) { 
		return getAppValue(app, -1, value);
	}

	/**
	 * With version 3 and value REGCODE, the name REGCODE_V3 is used only if a key of that name
	 * exists under the app's key; otherwise, or if that read returns null, the plain REGCODE is
	 * read through a version-0 call. Version 0 or -1 reads the plain name directly.
	 */
	public static String getAppValue(String app, int version, String value) {
		if(!OSTricks.usingWindows) return null;
		String path = PATH_T4L + "\\" + app;
		//check if versioned value exists
		String searchValue = value;
		if(version > 0) {
			String newValue =  value + "_V"+version;
			if(keyExists(HKLM, path+"\\"+newValue)) {
				searchValue = newValue;
			}
		}
		String registryValue = get(HKLM, path, searchValue);
		//if still null, try non-versioned
		if(registryValue==null && version > 0) {
			registryValue = getAppValue(app, 0, value);
		}
		return registryValue;
	}


	public static void putAppValue(String app, String value, String string_value) throws Exception {
		putAppValue(app, -1, value, string_value);
	}

	public static void putAppValue(String app, int version, String value, String string_value) throws Exception {
		if(!OSTricks.usingWindows) return;
		String path = PATH_T4L + "\\" + app;
		// Only INSTALL_DATE and REGCODE get the suffix, e.g. version 2 writes REGCODE as
		// REGCODE_V2; other names are written unchanged.
		if(version>0) {
			String newValue = value;
			if(value.equals(VALUE_INSTALL_DATE))
				newValue = newValue + "_V"+version;
			else if(value.equals(VALUE_REGCODE))
				newValue = newValue + "_V"+version;
			value = newValue;
		}

		put(HKLM, path, value, string_value);
		if(version>0 && value.equals(VALUE_REGCODE)) {
			putAppValue(app, -1, value, string_value);			
		}	
	}

	public static String getShellFolder(String value) {
		if(!OSTricks.usingWindows) return null;
		return get(HKCU, PATH_SHELLFOLDERS, value);
	}

	public static String getT4LMediaFolder() {
		if(!OSTricks.usingWindows) return null;
		return get(HKLM, PATH_T4L, "SHARED");
	}

	public static boolean appExists(String app) { 
		if(!OSTricks.usingWindows) return false;
		String path = PATH_T4L + "\\" + app;
		return keyExists(HKLM, path);
	}

	public static boolean keyExists(String root, String path) {
		// Exceptions from the tool are swallowed and read as the key being absent.
		init();
		if(regtool==null) return false;
		try { return regtool.keyExists(root, path); } catch(Exception e) {}
		return false;
	}	

	public static String getCPU() {
		if(!OSTricks.usingWindows) return null;
		String ret = get(HKLM, "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "ProcessorNameString");
		
	//the processor name string is ignored; the description is built from the other values
	ret = null;
		
		if(ret!=null) { ret = ret.trim(); }
		else {
			// The description joins vendor, identifier and clock speed with spaces, skipping
			// missing parts, and is the empty string if all three are missing.
			String vi = get(HKLM, "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "VendorIdentifier");
			String i = get(HKLM, "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "Identifier");
			String mhz = get(HKLM, "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "~MHz");
			ret = "";
			if(vi!=null) ret += vi;
			if(i!=null) ret += " "+i;
			if(mhz!=null) {
				// A DWORD arrives as hex text from the reg tool, e.g. 0xBB8 becomes 3000; if
				// parsing fails the text is kept as it was.
				if(mhz.startsWith("0x")) {
					try {
						mhz = (Integer.parseInt(mhz.substring(2), 16))+""; 
					} catch(Throwable t) {
					}
				} else if(mhz.length() <= 2) {
					// A one- or two-character value is read as raw bytes with the last character
					// most significant, e.g. characters 0xB8 then 0x0B give 0x0BB8, which is 3000.
					int sum = 0;
					for(int index = mhz.length()-1; index >= 0; index--) {
						char c = mhz.charAt(index);
						sum = sum * 256 + c;
					}
					mhz = Integer.toString(sum);
				}
				ret += " "+mhz+"~Mhz";
			}
		}
		return ret;
	}

	public static void main(String[] args) {
		System.out.println("Desktop = " + getShellFolder(VALUE_PERSONAL));
		// On Windows the lookup above has already run init, so this call returns at once.
		init();
		System.out.println("mediaDirectory = " + get(HKLM, PATH_T4L, "SHARED"));
		System.out.println("mediaDirectory = " + getT4LMediaFolder());
	}
}

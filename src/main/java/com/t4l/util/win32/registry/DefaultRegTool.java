/*
 * Reads and writes registry strings by running the reg command-line program and parsing its text
 * output, so no native library is needed. The constructor probes reg once; get, getSubkeys and put
 * return early if that probe failed, while keyExists runs regardless. get passes its matching
 * lines to trimResult to cut out the data.
 */
package com.t4l.util.win32.registry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

/** * Default registry tool (doesn't use JNI, doesn't need unmanageable dlls).  */
public class DefaultRegTool implements RegTool {

	boolean isAvailable = false;

	public DefaultRegTool() {
		isAvailable = test();
	}

	/**
	 * True only if reg runs and some lowercased output line contains software\windows; any
	 * exception leaves it false.
	 */
	private boolean test() {
		boolean tested = false;
		try {
			String[] cmd = { "reg", "query", "HKLM\\Software" };
			Process process = Runtime.getRuntime().exec(cmd);
			BufferedReader input = new BufferedReader
				(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				String 	l = line.trim().toLowerCase();
				if(l.indexOf("software\\windows")!=-1) tested = true;
			}
			input.close();
		} catch (Exception e) {
		}

		return tested;
	}

	public String get(String root, String path, String value) throws Exception {
		if(!isAvailable()) return null;
		String[] cmd = { "reg", "query", "\"" + root + "\\" + path + "\"", "/v", value };
		Process process = Runtime.getRuntime().exec(cmd);
		BufferedReader input = new BufferedReader
		 (new InputStreamReader(process.getInputStream()));
		StringBuffer sb = new StringBuffer();
		String line;
		// Keeps lines starting with the value name, ignoring case; trimResult uses only the first
		// type token among them and gives null if none matched.
		String lv = value.toLowerCase();
		while ((line = input.readLine()) != null) {
			String 	l = line.trim().toLowerCase();
			if(l.startsWith(lv)) sb.append(line + "\n");	
		}
		input.close();
	
		return trimResult(sb.toString());
	}

	public String[] getSubkeys(String root, String path) {
		if(!isAvailable()) return null;
		try {
			String[] cmd = { "reg", "query", "\"" + root + "\\" + path + "\"" };
			Process process = Runtime.getRuntime().exec(cmd);
			BufferedReader input = new BufferedReader
				(new InputStreamReader(process.getInputStream()));
			String line;
			Vector result = new Vector();
			while ((line = input.readLine()) != null) {
				if (line.startsWith("HKEY")) {
					// With path SOFTWARE\A, the line HKEY_LOCAL_MACHINE\SOFTWARE\A\B yields B; the
					// line for the queried key itself ends at the path, so i reaches its length
					// and it is skipped.
					int i = line.indexOf(path) + path.length() + 1;
					if (i < line.length())
						result.add(line.substring(i));
				}
			}
			input.close();
			return (String[])result.toArray(new String[result.size()]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void put(String root, String path, String value, String string_value) throws Exception {
		if(!isAvailable()) return;
		String[] cmd = { "reg", "add", "\"" + root + "\\" + path + "\"", 
			"/v", "\"" + value + "\"", "/t", "REG_SZ", "/d", 
			"\"" + string_value + "\"", "/f" };
		Process process = Runtime.getRuntime().exec(cmd);
		process.getOutputStream().close();
		// Output is never read; waitFor blocks until reg exits, and /f overwrites an existing
		// value without prompting.
		process.waitFor();
		process.getInputStream().close();
		process.getErrorStream().close();
	}

	public boolean isAvailable() { return isAvailable; }

	private final String REGSTR_TOKEN = "REG_SZ";
	private final String REGDWORD_TOKEN = "REG_DWORD";
	/**
	 * REG_SZ is sought before REG_DWORD; the data runs from after the token to the next newline,
	 * trimmed, e.g. 'Desktop  REG_SZ  C:\Data' gives C:\Data, and a DWORD yields its hex text.
	 */
	private String trimResult(String result) {
		int p = result.indexOf(REGSTR_TOKEN);
		if(p>-1) p+=REGSTR_TOKEN.length();
		else {
			p = result.indexOf(REGDWORD_TOKEN);
			if(p>-1) p+=REGDWORD_TOKEN.length();	
		}

		if(p>-1) {
			result = result.substring(p);
			int lf = result.indexOf("\n");
			if(lf > -1) result = result.substring(0, lf);
			return result.trim();	
		}

		return null;
		
	}

	public boolean keyExists(String root, String path) throws Exception {
		boolean result = true;
		String[] cmd = { "reg", "query", "\"" + root + "\\" + path + "\"" };
		// stderr is merged so reg's ERROR line is seen; the key counts as present unless such a
		// line appears.
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader input = new BufferedReader
		 (new InputStreamReader(process.getInputStream()));
		String line;
		while ((line = input.readLine()) != null) {
			String 	l = line.trim().toLowerCase();
			if(l.startsWith("error")) result = false;
		}
		input.close();
	
		return result;
	}
}

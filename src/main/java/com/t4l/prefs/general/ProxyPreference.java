/*
 * Stores the auto or manual configuration and the use-proxy flag through KeyedPreference bindings,
 * and the host and port from two plain text fields that load and save handle themselves. After
 * saving, it reinitializes the Proxy settings in whichever mode is now chosen.
 */
package com.t4l.prefs.general;

import com.t4l.net.Proxy;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * How the program reaches the internet: the system's proxy settings, or a proxy given here.
 */
public class ProxyPreference extends KeyedPreference {
	JTextField host = new JTextField(20);
	JTextField port = new JTextField(6);

	public ProxyPreference() {
		super("ProxyPreference.Name", PreferenceGroup.PROXY_GROUP);
		addChoice(Proxy.PROXY_CONFIGURATION_KEY, "ProxyPreference.Configuration",
				new String[] { Proxy.PROXY_CONFIGURATION_AUTO_VALUE, Proxy.PROXY_CONFIGURATION_MANUAL_VALUE },
				new String[] { "ProxyPreference.Auto", "ProxyPreference.Manual" }, Proxy.PROXY_CONFIGURATION_DEFAULT_VALUE);
		addCheckBox(Proxy.PROXY_MANUAL_PROXY_SET, "ProxyPreference.UseProxy", Proxy.PROXY_MANUAL_PROXY_SET_DEFAULT_VALUE);
		// The host and port rows are placed by hand with the shared constraints, since they have
		// no binding.
		c.gridx = 0;
		c.gridwidth = 1;
		panel.add(new JLabel(text("ProxyPreference.Host")), c);
		c.gridx = 1;
		panel.add(host, c);
		c.gridy++;
		c.gridx = 0;
		panel.add(new JLabel(text("ProxyPreference.Port")), c);
		c.gridx = 1;
		panel.add(port, c);
		c.gridy++;
		finishPanel();
	}

	public void load() throws Exception {
		super.load();
		host.setText(PreferenceManager.roaming.getString(Proxy.PROXY_MANUAL_PROXY_HOST, ""));
		port.setText(PreferenceManager.roaming.getString(Proxy.PROXY_MANUAL_PROXY_PORT, ""));
	}

	/**
	 * Refuses a port that is not a number from 1 to 65535, then applies the new settings.
	 */
	public boolean save() throws Exception {
		String p = port.getText().trim();
		// An empty port skips the check and is stored as an empty string. For example, 8080
		// passes, while 0, 70000 or abc (parsed as -1) throw before anything is stored, and the
		// message reaches the dialog's error box.
		if (p.length() > 0) {
			int n;
			try {
				n = Integer.parseInt(p);
			} catch (NumberFormatException e) {
				n = -1;
			}
			if (n < 1 || n > 65535)
				throw new IllegalArgumentException(text("ProxyPreference.PortError"));
		}
		super.save();
		PreferenceManager.roaming.setString(Proxy.PROXY_MANUAL_PROXY_HOST, host.getText().trim());
		PreferenceManager.roaming.setString(Proxy.PROXY_MANUAL_PROXY_PORT, p);
		if (Proxy.usingManualProxyConfiguration())
			Proxy.initializeManualSettings();
		else
			Proxy.initializeAutoSettings();
		return true;
	}
}

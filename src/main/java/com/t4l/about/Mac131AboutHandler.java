package com.t4l.about;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Ties the handler to the About item of the older Mac runtime (MRJ). The MRJ classes are looked
 * up by name, so the constructor throws wherever they are missing.
 */
public class Mac131AboutHandler {

	public Mac131AboutHandler(final AboutDialogHandler handler) throws Exception {
		Class utils = Class.forName("com.apple.mrj.MRJApplicationUtils");
		Class handlerType = Class.forName("com.apple.mrj.MRJAboutHandler");
		Object proxy = Proxy.newProxyInstance(handlerType.getClassLoader(), new Class[] { handlerType },
				new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] args) {
						if (m.getName().equals("handleAbout"))
							handler.aboutDialogRequested();
						return null;
					}
				});
		utils.getMethod("registerAboutHandler", new Class[] { handlerType }).invoke(null, new Object[] { proxy });
	}
}

package com.t4l.prefs;

import com.t4l.window.WindowManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Ties the handler to the Preferences item of the older Mac runtime (MRJ). The MRJ classes are
 * looked up by name, so the constructor throws wherever they are missing.
 */
public class Mac131PrefsHandler {

  public Mac131PrefsHandler(final PreferenceHandler p) throws Exception {
    Class utils = Class.forName("com.apple.mrj.MRJApplicationUtils");
    Class handlerType = Class.forName("com.apple.mrj.MRJPrefsHandler");
    Object proxy = Proxy.newProxyInstance(handlerType.getClassLoader(), new Class[] { handlerType },
        new InvocationHandler() {
          public Object invoke(Object o, Method m, Object[] args) {
            if (m.getName().equals("handlePrefs")) {
              if (p instanceof FramePreferenceHandler && !((FramePreferenceHandler)p).isForemost())
                return null;
              WindowManager.preparingDialog();
              p.preferencesRequested();
            }
            return null;
          }
        });
    utils.getMethod("registerPrefsHandler", new Class[] { handlerType }).invoke(null, new Object[] { proxy });
  }
}

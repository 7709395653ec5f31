package com.t4l.about;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

/**
 * Ties the handler to the About item of the Mac OS X application menu. The constructor throws
 * where that menu is not available.
 */
public class Mac141AboutHandler {

	public Mac141AboutHandler(final AboutDialogHandler handler) throws Error {
		Application.getApplication().addAboutMenuItem();
		Application.getApplication().setEnabledAboutMenu(true);
		Application.getApplication().addApplicationListener(new ApplicationAdapter() {
			public void handleAbout(ApplicationEvent e) {
				// A frame handler whose frame is not foremost leaves the event to another handler.
				if (handler instanceof FrameAboutHandler && !((FrameAboutHandler)handler).isForemost())
					return;
				handler.aboutDialogRequested();
				e.setHandled(true);
			}
		});
	}
}

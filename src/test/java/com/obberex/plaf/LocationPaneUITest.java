package com.obberex.plaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obberex.swing.io.FileLocation;
import com.obberex.swing.io.GraphicCache;
import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.IOSelectionModel;
import com.obberex.swing.io.LocationHistory;
import com.obberex.swing.io.LocationPane;

import java.io.File;

import javax.swing.JComponent;

import org.junit.Test;

public class LocationPaneUITest {

	static class Pane extends LocationPane {
		Pane() {
			super(new LocationHistory(), new IOSelectionModel(false), new GraphicCache());
		}

		public LocationPaneUI getLocationPaneUI() {
			return (LocationPaneUI) ui;
		}
	}

	static class UI extends LocationPaneUI {
		UI(LocationPane pane) {
			super(pane);
		}

		protected void installGUI(JComponent c) {
			c.add(commitButton);
			c.add(cancelButton);
		}

		protected String getNewFolderName() {
			return null;
		}

		public IOLocation getDefaultDirectory() {
			return null;
		}
	}

	@Test
	public void buttonsLeaveTheirResultOnThePane() {
		Pane pane = new Pane();
		UI ui = new UI(pane);
		pane.setUI(ui);
		assertFalse(ui.commitButton.isEnabled());
		assertFalse(ui.commitButtonPressed());

		pane.getLocationHistory().append(new FileLocation(new File(System.getProperty("java.io.tmpdir"))));
		assertTrue(ui.commitButton.isEnabled());
		ui.commitButton.doClick();
		assertEquals(LocationPaneUI.RESULT_COMMIT, pane.getClientProperty(LocationPaneUI.RESULT_KEY));

		pane.setUI(ui);
		assertNull(pane.getClientProperty(LocationPaneUI.RESULT_KEY));
		ui.cancelButton.doClick();
		assertEquals(LocationPaneUI.RESULT_CANCEL, pane.getClientProperty(LocationPaneUI.RESULT_KEY));
	}
}

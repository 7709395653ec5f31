package com.t4l.visual.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.gif.Gif;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.wb.WebBlenderFrame;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * An animation added to a web site is kept in the saved project, which opens again with it, and
 * plays each GIF frame for its delay, as often as the file says, with nothing over it.
 */
public class VisualAnimationMemberTest {
	public WebBlenderFrame frame;
	public File gif;

	/** A window whose page holds an animation of a blue GIF, made as the Library makes it. */
	public void openAnimation() throws Exception {
		Class.forName("com.t4l.wb.WebBlender");
		File dir = File.createTempFile("animation", "");
		dir.delete();
		dir.mkdirs();
		gif = new File(dir, "blue.gif");
		BufferedImage bi = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 30; x++)
			for (int y = 0; y < 20; y++)
				bi.setRGB(x, y, 0x0000ff);
		ImageIO.write(bi, "gif", gif);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					VisualCanvas page = new VisualCanvas(Color.white, 768, 1024);
					page.add(VisualAnimationMember.createMember(gif, null, null), false);
					VisualCanvasGroup pages = new VisualCanvasGroup(true);
					pages.add(page);
					frame = new WebBlenderFrame();
					frame.loadDocument(pages, null);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	static void assertBlueGIF(VisualAnimationMember m) {
		assertTrue(m instanceof VisualGIFAnimationMember);
		assertEquals(1, m.getFrameCount());
		assertEquals(0x0000ff, m.getCurrentImage().getRGB(15, 10) & 0xffffff);
	}

	public static VisualAnimationMember find(DocumentNode node) {
		if (node instanceof VisualAnimationMember)
			return (VisualAnimationMember) node;
		VisualAnimationMember found = null;
		for (int i = 0; i < node.getChildCount() && found == null; i++)
			found = find(node.getChildAt(i));
		return found;
	}

	@Test
	public void aSavedAnimationOpensFromTheProjectAlone() throws Exception {
		openAnimation();
		// saved as the window saves, then opened on a machine without the picture
		File project = new File(gif.getParentFile(), "site.s3s");
		new XMLZipWriter(project, new XMLDocumentWrapper(frame.getDocumentEditor().getDocument().getRoot(), project.getName(), project.getPath())).run();
		gif.delete();
		assertBlueGIF(find(frame.parse(project, null, false, true)));
		frame.dispose();
	}

	@Test
	public void undoingTheDeleteOfAnAnimationGivesItBack() throws Exception {
		openAnimation();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				VisualCanvas page = frame.getGroup().getCanvas(0);
				frame.getSelectionModel().setSingleSelection(page.getChildAt(0));
				frame.delete(false);
				assertEquals(0, page.getChildCount());
				frame.getActionManager().undo();
				assertBlueGIF((VisualAnimationMember) page.getChildAt(0));
				frame.dispose();
			}
		});
	}

	/** A red, green and blue GIF, each frame shown for the delay, played on the page in View > Play. */
	VisualAnimationMember playRGB(int delay, int loopCount) throws Exception {
		File rgb = new File(gif.getParentFile(), "rgb.gif");
		Gif g = new Gif(new IndexColorModel(8, 3, new byte[] { -1, 0, 0 }, new byte[] { 0, -1, 0 }, new byte[] { 0, 0, -1 }), 3);
		g.setLogicalDisplay(new Dimension(30, 20), -1);
		g.setLoopCount(loopCount);
		for (int i = 0; i < 3; i++) {
			BufferedImage bi = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 30; x++)
				for (int y = 0; y < 20; y++)
					bi.setRGB(x, y, 0xff0000 >> (8 * i));
			g.addFrame(bi, false);
			g.getFrameAt(i).setDelay(delay);
		}
		FileOutputStream out = new FileOutputStream(rgb);
		g.encode(out);
		out.close();
		final VisualAnimationMember m = VisualAnimationMember.createMember(rgb, null, null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.getGroup().getCanvas(0).add(m, false);
				frame.getPreview().setMode(VisualCanvasPanel.PLAYBACK_MODE);
			}
		});
		return m;
	}

	void stopPlaying() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.getPreview().setMode(VisualCanvasPanel.NO_MODE);
				frame.dispose();
			}
		});
	}

	@Test
	public void aGIFPlaysEachFrameForItsDelayAsOftenAsItsFileSaysWithNoControlRow() throws Exception {
		openAnimation();
		VisualAnimationMember m = playRGB(50, 2);
		Thread.sleep(750);
		assertEquals(0x00ff00, m.getCurrentImage().getRGB(15, 10) & 0xffffff);
		Thread.sleep(1500);
		// green again in the second play
		assertEquals(0x00ff00, m.getCurrentImage().getRGB(15, 10) & 0xffffff);
		Thread.sleep(1000);
		// ended on blue after it, and the page (as the image and PDF exports paint it) shows no row over the GIF
		assertEquals(0x0000ff, m.getCurrentImage().getRGB(15, 10) & 0xffffff);
		final BufferedImage page = new BufferedImage(768, 1024, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.getGroup().getCanvas(0).paint(page.createGraphics(), false);
			}
		});
		assertEquals(0x0000ff, page.getRGB(2, 18) & 0xffffff);
		stopPlaying();
	}

	/** A one-frame red movie, 30 x 20, as the graph reads its movie files. */
	static File redMovie() throws Exception {
		File movie = File.createTempFile("red", ".avi");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(movie));
		zip.putNextEntry(new ZipEntry("movie.properties"));
		zip.write("width=30\nheight=20\nduration=1000\nframes=1\nframe.0=0\n".getBytes("ISO-8859-1"));
		zip.putNextEntry(new ZipEntry("0.png"));
		BufferedImage red = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 30; x++)
			for (int y = 0; y < 20; y++)
				red.setRGB(x, y, 0xff0000);
		ImageIO.write(red, "png", zip);
		zip.close();
		return movie;
	}

	/** A DirectShow movie's member, whose graph is released once loaded, paints its first frame. */
	@Test
	public void aDirectShowMovieMemberPaintsItsFrameOnceLoaded() throws Exception {
		Class.forName("com.t4l.frames.Frames");
		VisualDSAnimationMember m = new VisualDSAnimationMember(null, redMovie(), null);
		BufferedImage page = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		m.paint(g, 0);
		g.dispose();
		assertEquals(0xff0000, page.getRGB(15, 10) & 0xffffff);
	}

	/** While the page plays, a movie's pause button shows the hand and a press on it pauses the movie. */
	@Test
	public void aMoviesPauseButtonShowsTheHandAndPausesItWhileThePagePlays() throws Exception {
		openAnimation();
		final VisualDSAnimationMember m = new VisualDSAnimationMember(null, redMovie(), null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				VisualCanvas page = frame.getGroup().getCanvas(0);
				m.translateMember(0, 500);
				page.add(m, false);
				VisualCanvasPanel preview = frame.getPreview();
				preview.setMode(VisualCanvasPanel.PLAYBACK_MODE);
				preview.setSize(600, 500);
				preview.doLayout();
				preview.setZoom("ZOOM TO WIDTH");
				// painted, the row of buttons lies along the bottom: play, pause (x 24 to 36), stop
				page.paint(new BufferedImage(768, 1024, BufferedImage.TYPE_INT_RGB).createGraphics(), false);
				Point2D p = preview.transformToScreen(new Point2D.Double(27, 512));
				int x = (int) Math.round(p.getX()), y = (int) Math.round(p.getY());
				Component c = preview.getContentPanel();
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
				assertEquals(Cursor.HAND_CURSOR, c.getCursor().getType());
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
				assertTrue(m.isPaused());
			}
		});
		stopPlaying();
	}
}

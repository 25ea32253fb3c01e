/*
 * Puts data on the system clipboard and checks what Util.getImageAndFileFromClipBoard returns: a
 * file in slot 0 and an ImageIcon in slot 1, or null when only text is offered. A file list is
 * expected to give the listed file and an icon scaled to the requested width. A raw image is
 * expected to give a PNG file that reads back with the same size and pixels.
 */
package es.brilezo.util;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.Test;

public class ClipboardTest {

	/**
	 * Replaces the clipboard with a one-flavour Transferable whose getTransferData returns data
	 * whatever flavour is asked; the null owner means no callback when the contents are replaced
	 * later.
	 */
	static void copy(final DataFlavor flavor, final Object data) {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { flavor };
			}

			public boolean isDataFlavorSupported(DataFlavor f) {
				return flavor.equals(f);
			}

			public Object getTransferData(DataFlavor f) {
				return data;
			}
		}, null);
	}

	/**
	 * A solid red image lets any pixel be compared with Color.RED after the PNG round trip.
	 */
	static BufferedImage image(int w, int h) {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = bi.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, w, h);
		g.dispose();
		return bi;
	}

	@Test
	public void fileListGivesFileAndScaledIcon() throws Exception {
		File f = File.createTempFile("foto", ".png");
		f.deleteOnExit();
		ImageIO.write(image(300, 200), "png", f);
		copy(DataFlavor.javaFileListFlavor, Collections.singletonList(f));
		// Width 150 for a 300x200 image halves both sides, so a 150x100 icon is expected.
		Object[] r = Util.getImageAndFileFromClipBoard(150);
		assertEquals(f, r[0]);
		ImageIcon icon = (ImageIcon) r[1];
		assertEquals(150, icon.getIconWidth());
		assertEquals(100, icon.getIconHeight());
	}

	@Test
	public void imageGivesPngFileAndIcon() throws Exception {
		copy(DataFlavor.imageFlavor, image(40, 30));
		// A width of -1 is expected to leave the image unscaled, so the icon keeps its height of
		// 30.
		Object[] r = Util.getImageAndFileFromClipBoard(-1);
		BufferedImage read = ImageIO.read((File) r[0]);
		assertEquals(40, read.getWidth());
		assertEquals(Color.RED.getRGB(), read.getRGB(20, 15));
		assertEquals(30, ((ImageIcon) r[1]).getIconHeight());
		// Plain text offers neither a file list nor an image, so null is expected.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("texto"), null);
		assertNull(Util.getImageAndFileFromClipBoard(-1));
	}
}

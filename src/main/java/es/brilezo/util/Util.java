/*
 * Static helpers for dialogs, clipboard images, image scaling, whole-file and one-line-per-entry
 * UTF-8 file I/O, and extraction of site roots from text or folder trees. readAll is the shared
 * stream reader and closes its stream.
 */
package es.brilezo.util;

import es.brilezo.jee.entity.ServerFile;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Utilidades estaticas: dialogos, imagenes, portapapeles, ficheros y web.
 */
public class Util {

	private static final java.util.regex.Pattern SITE = java.util.regex.Pattern.compile("https?://[\\w.-]+(:\\d+)?",
			java.util.regex.Pattern.CASE_INSENSITIVE);

	/**
	 * Muestra el dialogo de error sobre la ventana de source (sin propietario si no es un
	 * componente).
	 */
	public static void show(Object source, Throwable t) {
		new ErrorDialog(source instanceof Component ? (Component) source : null, t);
	}

	public static void show(Object source, String message) {
		JOptionPane.showMessageDialog(source instanceof Component ? (Component) source : null, message);
	}

	public static Window getWindowForComponent(Component c) {
		// A null component gives null and a window gives itself; otherwise the nearest ancestor
		// window, or null if c is in none.
		if (c == null || c instanceof Window)
			return (Window) c;
		return SwingUtilities.getWindowAncestor(c);
	}

	/**
	 * @return {File, ImageIcon} del portapapeles del sistema, o null si no hay nada utilizable
	 */
	public static Object[] getImageAndFileFromClipBoard(int maxSize) throws Exception {
		Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		if (t == null)
			return null;
		File f = null;
		ImageIcon icon = null;
		// Files win over images: only the first listed file is used, and its icon is set only when
		// ImageIO can decode it, so a copied PDF returns {file, null}.
		if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			List l = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
			if (l.isEmpty())
				return null;
			f = (File) l.get(0);
			BufferedImage bi = ImageIO.read(f);
			if (bi != null)
				icon = new ImageIcon(bi);
		} else if (t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
			Image img = (Image) t.getTransferData(DataFlavor.imageFlavor);
			icon = new ImageIcon(img);
			// A pasted raw image has no file, so it is written to a temporary PNG, removed at JVM
			// exit, to keep the {file, icon} shape.
			f = File.createTempFile("portapapeles", ".png");
			f.deleteOnExit();
			ImageIO.write(getRenderedImage(icon), "png", f);
		} else {
			return null;
		}
		// A maxSize of -1 keeps the original size.
		if (icon != null && maxSize != -1)
			icon = new ImageIcon(getScaledImage(icon, maxSize));
		return new Object[] { f, icon };
	}

	public static Image getScaledImage(ImageIcon icon, int maxSize) {
		Dimension d = getScaledDimension(icon.getIconWidth(), icon.getIconHeight(), maxSize);
		return icon.getImage().getScaledInstance(d.width, d.height, Image.SCALE_SMOOTH);
	}

	public static float getScaledFactor(int width, int height, int maxSize) {
		if (maxSize == -1)
			return 1;
		// Scales by the longer side: 800x600 with maxSize 100 gives 0.125, while 50x40 gives 2.0,
		// so small images are enlarged too.
		return (float) maxSize / Math.max(width, height);
	}

	public static Dimension getScaledDimension(int width, int height, int maxSize) {
		float f = getScaledFactor(width, height, maxSize);
		// Each side is at least 1 pixel: 1000x2 at 100 gives 100x0.2, which rounds to 0 and is
		// raised to 1.
		return new Dimension(Math.max(1, Math.round(width * f)), Math.max(1, Math.round(height * f)));
	}

	public static RenderedImage getRenderedImage(ImageIcon icon) {
		// The new RGB image starts black and has no alpha, so transparent areas of the icon come
		// out black.
		BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(icon.getImage(), 0, 0, null);
		g.dispose();
		return bi;
	}

	public static byte[] readFileToByteArr(File f) throws Exception {
		return readAll(new FileInputStream(f));
	}

	public static void writeFile(File f, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * Guarda el fichero en la carpeta de la anotacion y una copia en cada carpeta de copies().
	 */
	public static void writeToDisc(es.brilezo.jee.entity.File annotation, ServerFile sf) throws Exception {
		File dir = new File(annotation.value());
		// Missing folders are created; a file with the same name in the target folder or any copy
		// folder is overwritten.
		dir.mkdirs();
		writeFile(new File(dir, sf.name), sf.data);
		for (String copy : annotation.copies()) {
			new File(copy).mkdirs();
			writeFile(new File(copy, sf.name), sf.data);
		}
	}

	public static ServerFile readFromDisc(es.brilezo.jee.entity.File annotation, String name) throws Exception {
		ServerFile sf = new ServerFile(new File(annotation.value(), name));
		// Restores the name as given: the constructor keeps only the last path element, so
		// "a/b.pdf" would otherwise become "b.pdf".
		sf.name = name;
		return sf;
	}

	public static Set<String> readSetFromFile(File f) throws Exception {
		// TreeSet keeps entries sorted and unique, and a missing file gives an empty set.
		Set<String> set = new TreeSet<String>();
		if (!f.exists())
			return set;
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
		try {
			// Lines are trimmed and blank ones skipped, so writeSetToFile output reads back the
			// same when no entry has line breaks or edge spaces.
			for (String s = in.readLine(); s != null; s = in.readLine())
				if (!s.trim().isEmpty())
					set.add(s.trim());
		} finally {
			in.close();
		}
		return set;
	}

	public static void writeSetToFile(Set<String> set, File f) throws Exception {
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"));
		try {
			for (String s : set)
				out.println(s);
		} finally {
			out.close();
		}
	}

	public static File writeStringToFile(String text, String path) throws Exception {
		File f = new File(path);
		Writer out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		try {
			out.write(text);
		} finally {
			out.close();
		}
		return f;
	}

	public static String getTextFromUrl(URL url) throws Exception {
		return new String(readAll(url.openStream()), "UTF-8");
	}

	/**
	 * @return las raices (esquema://host) distintas de los enlaces http absolutos del texto
	 */
	public static Set<String> getUrls(String text) {
		Set<String> set = new TreeSet<String>();
		Matcher m = SITE.matcher(text);
		while (m.find())
			set.add(m.group().toLowerCase());
		return set;
	}

	public static Set<String> getUrls(File dir, boolean recursive) throws Exception {
		Set<String> set = new TreeSet<String>();
		File[] files = dir.listFiles();
		// listFiles gives null for a path that is not a folder or cannot be read, so that case
		// yields an empty set.
		if (files == null)
			return set;
		for (File f : files) {
			if (f.isDirectory()) {
				if (recursive)
					set.addAll(getUrls(f, true));
			} else {
				// Each file, binary or not, is read whole and decoded as UTF-8 before matching.
				set.addAll(getUrls(new String(readFileToByteArr(f), "UTF-8")));
			}
		}
		return set;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Copies in 8 KB chunks until read returns -1; the finally closes the caller's stream
			// even on failure.
			for (int n = in.read(buf); n != -1; n = in.read(buf))
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}

/*
 * Renders table cells as images scaled by Util.getScaledImage. Each cell value's image is loaded
 * once into a static cache shared by every instance. The image comes from the base URL joined with
 * the cell value, or, when there is no base URL, from a ServerFile's temporary file. Instances
 * built with a class subscribe to Refresher, which clears the cache on update and full-refresh
 * events.
 */
package es.brilezo.swing;

import es.brilezo.jee.ejb.jms.PersistenceEvent;
import es.brilezo.jee.ejb.jms.Refreshable;
import es.brilezo.jee.ejb.jms.Refresher;
import es.brilezo.jee.entity.ServerFile;
import es.brilezo.util.Util;

import java.awt.Component;
import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class ImagenRenderer extends DefaultTableCellRenderer.UIResource
		implements Refreshable {

	private String baseURL;
	private boolean showText;

	private int maxSize = -1;

	private String property;
	/**
	 * Keyed by the cell value alone. A null entry marks a value that gave no icon, and that value
	 * is not loaded again until the cache is flushed.
	 */
	private static Map<Object, ImageIcon> cache = Collections
			.synchronizedMap(new HashMap<Object, ImageIcon>());

	public ImagenRenderer(String baseURL, boolean showText) {
		this.baseURL = baseURL;
		this.showText = showText;
		this.maxSize = 150;
		super.setHorizontalAlignment(SwingConstants.CENTER);
	}

	public ImagenRenderer(Class<?> c, String property, boolean showText,
			int maxSize) throws Exception {

		this.showText = showText;
		this.maxSize = maxSize;
		Refresher.getInstance().subscribe(c, this);
		super.setHorizontalAlignment(SwingConstants.CENTER);
	}

	@Override
	public void refresh(PersistenceEvent pe) throws Exception {
		// Other event types leave the cache untouched.
		if (PersistenceEvent.Type.UPDATE.equals(pe.type)
				|| PersistenceEvent.Type.FULL_REFRESH.equals(pe.type)) {
			flushCache();
		}
	}

	public static void flushCache() {
		synchronized (cache) {
			// Empties the shared map, so every renderer reloads its icons on the next paint.
			cache.clear();
		}
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
				row, column);

		ImageIcon icon = null;

		// Null or empty values get placeholder text and no icon, and never reach the cache.
		if (value == null || value.toString().length() == 0) {
			setText("Sin imágen");
			setIcon(null);
			return this;
		}
		String errorMsg = "";
		// Checking and loading happen under the map's lock, so a value is loaded at most once
		// between flushes.
		synchronized (ImagenRenderer.cache) {

			if (!ImagenRenderer.cache.containsKey(value)) {

				try {
					URL url = null;
					if (baseURL != null) {
						url = new URL(baseURL + value);
					} else if (value instanceof ServerFile) {
						File f = ((ServerFile) value).getTempFile();
						url = f.toURI().toURL();
					}

					if (url != null) {
						icon = new ImageIcon(url);
					}

					if (icon != null) {
						icon.setImage(Util.getScaledImage(icon, maxSize));
					}

					ImagenRenderer.cache.put(value, icon);

				} catch (Throwable t) {
					setIcon(null);
					errorMsg = "Error:" + value + " " + t.getMessage();
					// The error text shows only on this paint. Later paints find the null entry
					// and set empty text.
					ImagenRenderer.cache.put(value, null);
				}
			} else {
				icon = ImagenRenderer.cache.get(value);
			}
		}
		setIcon(icon);

		if (icon != null) {
			// Rows only grow. A 40-pixel icon raises a 16-pixel row to 40, and a 10-pixel icon
			// still asks for 15.
			int h = icon.getIconHeight() < 15 ? 15 : icon.getIconHeight();
			if (table.getRowHeight(row) < h) {
				table.setRowHeight(row, h);
			}
			// With showText, the text that the superclass call set from the value stays beside the
			// icon.
			if (showText) {
				icon.setDescription(value + "");
			} else {
				icon.setDescription("");
				setText("");
			}
		} else {
			setText(errorMsg);
		}

		return this;
	}
}

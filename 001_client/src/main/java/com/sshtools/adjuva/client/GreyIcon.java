package com.sshtools.adjuva.client;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.GrayFilter;
import javax.swing.Icon;

/**
 * Paints another icon greyed out, as a disabled button shows it.
 */
public class GreyIcon implements Icon {

	private final Icon icon;

	public GreyIcon(Icon icon) {
		this.icon = icon;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		// The wrapped icon is painted at 0,0 into an offscreen ARGB image, so GrayFilter can grey
		// its pixels and keep transparency before the result is drawn at x,y.
		BufferedImage image = new BufferedImage(getIconWidth(), getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		icon.paintIcon(c, graphics, 0, 0);
		graphics.dispose();
		g.drawImage(GrayFilter.createDisabledImage(image), x, y, null);
	}

	public int getIconWidth() {
		return icon.getIconWidth();
	}

	public int getIconHeight() {
		return icon.getIconHeight();
	}
}

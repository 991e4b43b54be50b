// Stand-in for the application framework's icons: a freedesktop theme's PNG under /usr/share/icons,
// else a blank icon of the size asked for.
package com.sshtools.appframework.ui;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconStore {
	private static final IconStore INSTANCE = new IconStore();

	public static IconStore getInstance() {
		return INSTANCE;
	}

	public Icon getIcon(String name, int size) {
		File[] themes = new File("/usr/share/icons").listFiles();
		for (int i = 0; themes != null && i < themes.length; i++) {
			File[] contexts = new File(themes[i], size + "x" + size).listFiles();
			for (int j = 0; contexts != null && j < contexts.length; j++) {
				File file = new File(contexts[j], name + ".png");
				if (file.exists()) {
					return new ImageIcon(file.getPath());
				}
			}
		}
		return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
	}
}

// Stand-in for the desktop notifications: a small window in a corner of the screen that goes after
// a few seconds. It does not call the listener.
package com.maverick.di;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.Timer;

public class PoptartManager {
	private static final PoptartManager INSTANCE = new PoptartManager();

	public static PoptartManager getInstance() {
		return INSTANCE;
	}

	public void popup(String text, Icon icon, ActionListener listener) {
		final JWindow window = new JWindow();
		JLabel label = new JLabel(text, icon, JLabel.LEFT);
		label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		window.getContentPane().add(label);
		window.pack();
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		window.setLocation(screen.x + screen.width - window.getWidth() - 10, screen.y + screen.height - window.getHeight() - 10);
		window.setAlwaysOnTop(true);
		window.setVisible(true);
		Timer timer = new Timer(5000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				window.dispose();
			}
		});
		timer.setRepeats(false);
		timer.start();
	}
}

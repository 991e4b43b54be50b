// Stand-in for the application framework's main window.
package com.sshtools.appframework.ui;

import com.sshtools.appframework.api.SshToolsApplicationException;
import com.sshtools.appframework.api.ui.SshToolsApplicationContainer;
import com.sshtools.appframework.api.ui.SshToolsApplicationPanel;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JFrame;

@SuppressWarnings("serial")
public class SshToolsApplicationFrame extends JFrame implements SshToolsApplicationContainer {

	public void init(SshToolsApplication application, final SshToolsApplicationPanel panel)
			throws SshToolsApplicationException {
		// This stand-in checks no licence key, so the unlicensed description always shows.
		setTitle(application.getApplicationName() + " " + application.getUnlicensedDescription());
		Icon icon = application.getApplicationLargeIcon();
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		icon.paintIcon(this, image.getGraphics(), 0, 0);
		setIconImage(image);
		getContentPane().add(panel);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (panel.canClose() && panel.close()) {
					System.exit(0);
				}
			}
		});
	}

	public void packContainer() {
		pack();
		setLocationRelativeTo(null);
	}
}

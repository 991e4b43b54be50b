// Stand-in for the application framework's panel, which knows its container.
package com.sshtools.appframework.api.ui;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public abstract class SshToolsApplicationPanel extends JPanel {
	private SshToolsApplicationContainer container;

	public SshToolsApplicationContainer getApplicationContainer() { return container; }
	public void setApplicationContainer(SshToolsApplicationContainer container) { this.container = container; }
	public abstract boolean canClose();
	public abstract boolean close();
}

/*
 * A frame that runs the framework's own initialisation with the application and panel, then packs
 * itself to fit the panel.
 */
package com.sshtools.adjuva.client;

import com.sshtools.appframework.api.SshToolsApplicationException;
import com.sshtools.appframework.api.ui.SshToolsApplicationPanel;
import com.sshtools.appframework.ui.SshToolsApplication;
import com.sshtools.appframework.ui.SshToolsApplicationFrame;

public class AdjuvaFrame extends SshToolsApplicationFrame {

	@Override
	public void init(SshToolsApplication application, SshToolsApplicationPanel panel)
			throws SshToolsApplicationException {
		super.init(application, panel);
		packContainer();
	}
}

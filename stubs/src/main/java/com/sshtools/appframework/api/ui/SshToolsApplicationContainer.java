// Stand-in for the application framework's window that holds a panel.
package com.sshtools.appframework.api.ui;

import com.sshtools.appframework.api.SshToolsApplicationException;
import com.sshtools.appframework.ui.SshToolsApplication;

public interface SshToolsApplicationContainer {
	void init(SshToolsApplication application, SshToolsApplicationPanel panel) throws SshToolsApplicationException;
	void setVisible(boolean visible);
}

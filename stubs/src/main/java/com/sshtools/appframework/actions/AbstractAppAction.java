// Stand-in for the application framework's base action.
package com.sshtools.appframework.actions;

import com.sshtools.ui.swing.AppAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

@SuppressWarnings("serial")
public abstract class AbstractAppAction extends AppAction {
	public AbstractAppAction(String name, Icon icon) { super(name, icon); }
	public void setToolTipText(String text) { putValue(SHORT_DESCRIPTION, text); }
	public void actionPerformed(ActionEvent evt) { }
}

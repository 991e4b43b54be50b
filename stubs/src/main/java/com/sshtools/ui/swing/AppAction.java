// Stand-in for the UI library's application action.
package com.sshtools.ui.swing;

import javax.swing.AbstractAction;
import javax.swing.Icon;

@SuppressWarnings("serial")
public abstract class AppAction extends AbstractAction {
	public AppAction(String name, Icon icon) { super(name, icon); }
}

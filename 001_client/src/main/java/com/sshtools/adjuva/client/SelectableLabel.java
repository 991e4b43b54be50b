/*
 * A read-only text pane with no border and no background, so its text looks like a label but can
 * still be selected and copied.
 */
package com.sshtools.adjuva.client;

import javax.swing.JTextPane;

public class SelectableLabel extends JTextPane {
	
	/**
	 * Callers can make it editable afterwards, as AdjuvaPanel does when no identifier is stored.
	 */
	public SelectableLabel() {
		init();
	}

	public SelectableLabel(String text, int size) {
		init();
		setText(text);
	}

	private void init() {
        setEditable(false);
        setBackground(null);
        setBorder(null);
	}
}

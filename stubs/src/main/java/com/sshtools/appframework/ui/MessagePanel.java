// Stand-in for the application framework's message bar: a message of a type and its action buttons.
package com.sshtools.appframework.ui;

import com.sshtools.ui.swing.AppAction;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class MessagePanel extends JPanel {

	public enum Type {
		information, error
	}

	private final JLabel message = new JLabel();
	private final JPanel actions = new JPanel();

	public MessagePanel() {
		super(new BorderLayout());
		message.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		actions.setOpaque(false);
		add(message, BorderLayout.CENTER);
		add(actions, BorderLayout.EAST);
	}

	public void setType(Type type) {
		setBackground(type == Type.error ? new Color(255, 215, 215) : new Color(215, 230, 255));
	}

	public void setMessage(String text) {
		message.setText(text);
	}

	public void setActions(AppAction[] appActions) {
		actions.removeAll();
		for (AppAction action : appActions) {
			actions.add(new JButton(action));
		}
		actions.revalidate();
		actions.repaint();
	}

	public void error(String text, Throwable throwable) {
		setType(Type.error);
		setMessage("<html>" + text + "<br>" + throwable.getMessage() + "</html>");
	}
}

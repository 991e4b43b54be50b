/*
 * Drives the client window from the hub callback's state. setContext links the panel to the
 * connection manager's Callback and registers it as a listener. It then fills in the stored or
 * newly generated credentials, resumes a callback that was already started, and draws the first
 * state. The share button starts connect on a background thread. Callback state changes reach
 * stateChanged, which moves onto the Swing thread, runs a one-second timer during reconnect
 * countdowns, iconifies or restores the frame around operator attach and detach, and redraws
 * through setAvailableActions.
 */
package com.sshtools.adjuva.client;

import com.maverick.di.PoptartManager;
import com.sshtools.appframework.actions.AbstractAppAction;
import com.sshtools.appframework.api.ui.ActionMenu;
import com.sshtools.appframework.api.ui.SshToolsApplicationPanel;
import com.sshtools.appframework.ui.IconStore;
import com.sshtools.appframework.ui.MessagePanel;
import com.sshtools.ui.swing.AppAction;
import com.sshtools.virtualsshd.callback.client.Callback;
import com.sshtools.virtualsshd.callback.client.Callback.CallbackState;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Main panel showing the customer ID, the password and the button that
 * starts sharing the computer.
 */
@SuppressWarnings("serial")
public class AdjuvaPanel extends SshToolsApplicationPanel implements ActionListener, Callback.Listener {

	static final Log LOG = LogFactory.getLog(AdjuvaPanel.class);

	/**
	 * One generator shared by all panels, used only for password generation.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private MessagePanel messagePanel;
	private SelectableLabel customerId;
	private SelectableLabel password;
	private JButton share;
	private JLabel shareLabel;
	private UiContext context;
	private AbstractAppAction cancelAction;
	/**
	 * Fires actionPerformed with this panel as the source every 1000 ms; stateChanged starts and
	 * stops it, so ticks only refresh the reconnect countdown text.
	 */
	private Timer timer = new Timer(1000, this);
	
	public AdjuvaPanel() {
		timer.setRepeats(true);
		// Components are built here, before setContext, so the message panel, labels and button
		// exist when setContext calls setAvailableActions.
		createPanel();
	}

	public JToolBar getToolBar() {
		return null;
	}
	
	protected void createPanel() {

		createActions();

		setLayout(new MigLayout("fill, insets 0"));

		add(new JSeparator(SwingConstants.VERTICAL));
		add(createNorth(), "north");
		add(createWest(), "west");
		add(createEast(), "east, gapright 10, gapbottom 10, gaptop 10");
	}

	protected void createActions() {
		cancelAction = new CancelAction();
	}

	protected JPanel createNorth() {
		messagePanel = new MessagePanel() {
			@Override
			public Dimension getMinimumSize() {
				// Keeps the default minimum width but holds the minimum height at 48 pixels.
				return new Dimension(super.getMinimumSize().width, 48);
			}
		};
		messagePanel.setType(MessagePanel.Type.information);
		return messagePanel;
	}

	protected JPanel createEast() {
		share = new JButton(IconStore.getInstance().getIcon("system-run", 128));
		share.setDefaultCapable(true);
		// setAvailableActions disables the button in every state except idle, and this greyed copy
		// of the run icon is what shows then.
		share.setDisabledIcon(new GreyIcon(share.getIcon()));
		share.addActionListener(this);
		JPanel p = new JPanel();
		p.setLayout(new MigLayout(""));
		p.add(share, "center, gapbottom 10");
		shareLabel = new JLabel(Messages.getString("AdjuvaPanel.shareComputer"));
		shareLabel.setLabelFor(share);
		p.add(shareLabel, "south");
		return p;
	}

	protected JPanel createWest() {
		customerId = new SelectableLabel("", 15);
		customerId.setFont(customerId.getFont().deriveFont(Font.BOLD));
		
		// Any edit to the customer ID, including setText from setContext, triggers a refresh.
		DocumentListener documentListener = new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent event) {
				setAvailableActions();
			}
			@Override
			public void insertUpdate(DocumentEvent event) {
				setAvailableActions();
			}
			@Override
			public void changedUpdate(DocumentEvent event) {
				setAvailableActions();
			}
		};
		
		customerId.getDocument().addDocumentListener(documentListener);
		password = new SelectableLabel();
		password.setFont(password.getFont().deriveFont(Font.BOLD));

		JPanel p = new JPanel(new MigLayout());
		p.add(new JLabel("Customer ID:"), "skip");
		p.add(customerId, "span, growx");
		p.add(new JLabel("Password:"), "skip");
		p.add(password, "span, growx");
		return p;
	}

	public boolean canClose() {
		return true;
	}

	public boolean close() {
		return true;
	}

	public Collection<AppAction> getAdditionalActions() {
		return Collections.emptyList();
	}

	public Collection<ActionMenu> getAdditionalActionMenus() {
		return Collections.emptyList();
	}

	public Icon getIcon() {
		return IconStore.getInstance().getIcon("folder-open", 32);
	}

	/**
	 * The share button and the password field both start a connection. A timer tick only redraws,
	 * which updates the seconds shown in the reconnect message.
	 */
	public void actionPerformed(ActionEvent event) {
		System.out.println(event);
		if (event.getSource().equals(share) || event.getSource() == password) {
			connect();
		}
		else if(event.getSource() == timer) {
			setAvailableActions();
		}
	}

	/**
	 * Connecting runs on its own thread, keeping it off the Swing event thread. The identifier
	 * sent to the hub is whatever the customer ID field holds at that moment. A failure is
	 * reported back on the event thread through the message panel.
	 */
	private void connect() {
		new Thread("Connect") {
			public void run() {
				try {
					context.getConnectionManager().getCallback().setClientIdentifier(customerId.getText());
					context.getConnectionManager().connect();
				} catch (final Exception e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							e.printStackTrace();
							messagePanel.error("Failed to connect.", e);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Checks states in a fixed order and the first match wins: starting, attached, connecting,
	 * connected, started. Share and its label are enabled only in the final fallback branch.
	 */
	public void setAvailableActions() {
		
		Callback callback = context.getConnectionManager().getCallback();
		
		boolean detailsEnabled = false;
		messagePanel.setType(MessagePanel.Type.information);
		if (context != null) {
			if (callback.isStarting()) {
				messagePanel.setActions(new AppAction[] {});
				messagePanel.setMessage("<html>Starting callback</html>");
			} else if (callback.isAttached()) {
				messagePanel.setActions(new AppAction[] { cancelAction });
				messagePanel.setMessage("Operator attached");
			} else if (callback.isConnecting()) {
				messagePanel.setActions(new AppAction[] { cancelAction });
				messagePanel.setMessage("<html>Connecting to hub</html>");
			} else if (callback.isConnected()) {
				messagePanel.setActions(new AppAction[] { cancelAction });
				messagePanel.setMessage("Connected to hub, waiting for operator to connect");
			} else if (callback.isStarted()) {
				messagePanel.setActions(new AppAction[] { cancelAction });
				if(callback.getLastServerConnectionError() != null) {
					// The remaining milliseconds are divided as longs, so the value truncates; for
					// example, 12500 ms shows "12s".
					String time = ( callback.getRemainingTimeBeforeNextServerConnectionAttempt() / 1000L ) + "s";
					messagePanel.error( "Connection to hub failed. Reconnecting in " + time, callback.getLastServerConnectionError() );
				}
				else {
					messagePanel.setMessage("Started local server, waiting to connect");	
				}
					
			} else {
				LOG.info("State is now  " + callback.getState());
				detailsEnabled = true;
				messagePanel.setActions(new AppAction[] { });
				messagePanel.setMessage("<html>Press the <b>Share</b> button to start sharing your computer with an assistant</html>");
			}
		}
		share.setEnabled(detailsEnabled);
		shareLabel.setEnabled(detailsEnabled);
	}

	/**
	 * Reached from Adjuva.configurePanel. It must run before the panel handles events, because the
	 * listeners and setAvailableActions read the context.
	 */
	public void setContext(UiContext context) {
		this.context = context;

		Callback callback = context.getConnectionManager().getCallback();
		callback.addListener(this);
		
		/* Try to initialise ID and password from the config */
		String clientIdentifier = callback.getClientIdentifier();
		// A stored non-empty identifier locks the field. Otherwise the field stays editable and
		// takes focus so the user can type one.
		if(clientIdentifier != null && !clientIdentifier.equals("")) {
			customerId.setEditable(false);
			customerId.setText(clientIdentifier);
		}
		else {
			customerId.setEditable(true);
			customerId.requestDefaultFocus();
		}
		
		char[] pw = callback.getPassword();
		// When no password is stored, an 8-character one of digits and lower case letters such
		// as "k3x90qbe" is generated with SecureRandom and saved on the callback.
		if(pw == null || pw.length == 0) {
			StringBuilder builder = new StringBuilder();
			for(int i = 0 ; i < 8 ; i++) {
				builder.append(Character.forDigit(RANDOM.nextInt(36), 36));
			}
			pw = builder.toString().toCharArray();
			callback.setPassword(pw);
		}
		password.setText(new String(pw));
		
		// Reconnects at once when the callback reports it was started earlier.
		if(callback.isCallbackStarted()) {
			LOG.info("Restarting previously started connection");
			connect();
		}
		
		// Draws the current state even if no listener event has arrived yet.
		setAvailableActions();
	}

	/**
	 * Stops the callback; the resulting state change then redraws the panel through stateChanged.
	 */
	class CancelAction extends AbstractAppAction {

		CancelAction() {
			super("Cancel", IconStore.getInstance().getIcon("process-stop", 16));
			setToolTipText("Cancel the current request.");
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			super.actionPerformed(evt);
			context.getConnectionManager().getCallback().stopCallback();
		}
	}

	@Override
	public void stateChanged(final CallbackState oldState, final CallbackState newState) {
		// The callback may call this from a thread that isn't the event thread, so all UI work is
		// queued with invokeLater.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				System.out.println("state change: " + oldState + " / " + newState);
				
				// The timer runs only while the state is STARTED and a last hub connection error
				// exists, which is when the countdown message is shown.
				if(!timer.isRunning() && newState == CallbackState.STARTED && context.getConnectionManager().getCallback().getLastServerConnectionError() != null) {
					timer.start();
				}
				else if(timer.isRunning() && (newState != CallbackState.STARTED || context.getConnectionManager().getCallback().getLastServerConnectionError() == null)) {
					timer.stop();
				}
				
				if(newState == CallbackState.ATTACHED) {
					((AdjuvaFrame)getApplicationContainer()).setExtendedState(Frame.ICONIFIED );
					PoptartManager.getInstance().popup("Operator attached", IconStore.getInstance().getIcon("call-start", 32), null);
				}
				else if(oldState == CallbackState.ATTACHED) {
					PoptartManager.getInstance().popup("Operator detached", IconStore.getInstance().getIcon("call-stop", 32), null);
					((AdjuvaFrame)getApplicationContainer()).setExtendedState(Frame.NORMAL );
				}
				setAvailableActions();
			}
		});
	}
}

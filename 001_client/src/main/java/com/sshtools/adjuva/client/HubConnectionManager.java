/*
 * Owns the Callback to the hub and ties its state to the desktop sharing service. configure must
 * be called first. It builds the Callback from the configured host and port with the
 * "adjuvaClient" user preferences node, registers an internal listener, and sets the memo, a
 * one-hour time to live, persistence and stay-connected. It also stops a callback that has already
 * expired. connect starts the callback. The listener enables sharing when an operator attaches and
 * disables it when the state later leaves ATTACHED.
 */
package com.sshtools.adjuva.client;

import com.sshtools.adjuva.client.desktopsharing.DesktopSharingService;
import com.sshtools.virtualsshd.callback.client.Callback;
import com.sshtools.virtualsshd.callback.client.Callback.CallbackState;

import java.io.IOException;
import java.util.prefs.Preferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HubConnectionManager {
	
	final static Log LOG = LogFactory.getLog(HubConnectionManager.class);

    /**
     * Null until configure runs.
     */
    private Callback callback;
    private DesktopSharingService desktopSharingService;

    public void configure(Configuration configuration, DesktopSharingService desktopSharingService) throws Exception {
    	
        callback = new Callback(
        		configuration.getCallbackHost(),
        		configuration.getCallbackPort(),
        		Preferences.userRoot().node("adjuvaClient"));
        
        this.desktopSharingService = desktopSharingService;       
        callback.addListener(new EventListener());
        callback.setMemo("Adjuva");
               
        // 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
        callback.setTimeToLive(60 * 60 * 1000L);
        callback.setPersistent(true);
        callback.setPersistentClientDetails(true);
        callback.setStayConnected(true);
        
        // A persisted callback whose time to live has already passed is stopped here, at startup.
        if(callback.isExpired()) {
        	callback.stopCallback();
        }
    }

    public Callback getCallback() {
    	return callback;
    }
    
    public void connect() throws Exception {
    	
        callback.startCallback();
    }

    class EventListener implements Callback.Listener {
        public void stateChanged(CallbackState oldState, CallbackState newState) {
            // STARTED and STOPPING are tested first and do nothing. A change from ATTACHED
            // straight to either of them therefore never reaches operatorDetached.
            if (newState == CallbackState.STARTED || newState == CallbackState.STOPPING) {

            } else if (newState == CallbackState.ATTACHED) {
            	operatorAttached();
            } else if (oldState == CallbackState.ATTACHED) {
            	operatorDetached();
            }
        }
    }

	private void operatorAttached() {
    	try {
    		LOG.info("Enabling desktop sharing");
			// If enabling fails, the error is logged and the operator is sent no message.
			desktopSharingService.enable();
		} catch (IOException e) {
			LOG.error("Failed to start desktop sharing service.", e);
			return;
		}
    	// The operator is told the scheme only once enabling succeeded.
    	callback.sendMessage("Client has shared their desktop on " + desktopSharingService.getSchemeName());
	}

	private void operatorDetached() {
    	try {
			// Disabling is skipped when sharing is not enabled, for example after a failed enable.
			if(desktopSharingService.isEnabled()) {
				desktopSharingService.disable();
			}
		} catch (IOException e) {
			LOG.error("Failed to start desktop sharing service.", e);
		}   	
	}

}

package net.jalnero.junos.pulse.android.util;

import java.util.Iterator;
import java.util.List;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.database.JunosDbAdapter;
import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse.android.error.ErrorReporter;

public final class ConnectionManager {

    JunosApplication app;
    JunosDbAdapter store;

    // Constructor----------------------------------------------------------------
    public ConnectionManager() {
        this(JunosApplication.getInstance());
    }

    public ConnectionManager(JunosApplication ctx) {
        app = ctx;
        store = new JunosDbAdapter(app);
    }

    // Connection management----------------------------------------------------------------
    
    private int addConnection(String url,
            String displayName, 
            String username,
            String realm, 
            String roles, 
            String token,
            String password,
            int flags,
            String uuid,
            String alias,
            String secret,
            String host) {
        int id = (int) store.insertProfile(displayName,
                url, 
                username,
                realm,
                roles,
                token,
                password,
                flags,
                uuid,
                alias,
                secret,
                host);

        if(id >= 0) {
        	String msg = "New connection created: " + displayName;
        	ErrorReporter.reportError(msg, 0, app, app);
            // Record the first connection
            long lastUpdate = app.getLastUpdate();
            if(lastUpdate == -1) {
            	 msg = "First connection created: " + displayName;
            	 ErrorReporter.reportError(msg, 0, app, app);           
                 app.setStartTime(id);
            }
        }
        else {
        	String msg = "New connection was not created: " + displayName;
        	ErrorReporter.reportError(msg, 0, app, app);
        }

        return id;
    }
    
    private boolean updateConnection(long id,
            String url,
            String displayName, 
            String username,
            String realm, 
            String roles,
            String token,
            String password,
            int flags,
            String alias,
            String secret,
            String host) {
        boolean ok = store.updateProfile2(id,
                displayName,
                url, 
                username,
                realm,
                roles,
                token,
                password,
                flags,
                alias,
                secret,
                host);

        if(ok) {
        	FileLogger.logDebug("Profile was updated");
        	app.saveSession(id,
                displayName,
                url, 
                username,
                realm,
                roles,
                token,
                password,
                flags,
                alias,
                secret,
                host);
        	String msg = "Connection updated: " + displayName;
        	ErrorReporter.reportError(msg, 0, app, app);
        }
        else {
        	FileLogger.logDebug("Profile wasn't updated");
        	String msg = "Connection could not be updated: " + displayName;
        	ErrorReporter.reportError(msg, 0, app, app);
        }

        return ok;
    }
    
    private boolean deleteConnection2(long id) {
        boolean ok = store.deleteProfile(id);

        VpnProfile profile = app.getProfile(id);
        String displayName = null;

        if(profile != null) {
            displayName = profile.getDisplayName();
        }

        if(ok) {
            app.setLastActive(id);
            String msg = "Connection deleted: " + displayName;
        	ErrorReporter.reportError(msg, 0, app, app);
        }
        else {
        	String msg = "Connection could not be deleted: " + displayName;
        	ErrorReporter.reportError(msg, 0, app, app);
        }
        
        return ok;
    }
    
    public final int addConnection(String url,
            String displayName, 
            String username,
            String realm, 
            String roles, 
            String token,
            String password,
            String uuid,
            String host) {
        int id = -1;
        synchronized (JunosDbAdapter.LOCK) {
        	store.open();
        	id = addConnection(url, displayName, username, realm, roles, token, password, 
        			0, uuid, null, null, host);	
            store.syncProfilesToApp();
            store.close();
        }
        return id;
    }
    
    public final boolean deleteConnection(long id) {
    	boolean ok = false;
        synchronized (JunosDbAdapter.LOCK) {
        	store.open();
        	ok = deleteConnection2(id);	
            store.close();
        }
        return ok;
    }
    
    public final boolean updateConnection(long id,
    		String url,
    		String displayName, 
    		String username,
    		String realm, 
    		String roles, 
    		String token, 
    		String password, 
    		int flags,
    		String secret, 
    		String host) { 
    	boolean ok = false;
        synchronized (JunosDbAdapter.LOCK) {
        	store.open();
        	ok = updateConnection(id, url, displayName, username, realm, roles, token, password, 
        			flags, null, secret, host);
            store.close();
        }
        return ok;
    }
    
    public final boolean updateConnections(List list) {
    	boolean ok = true;
        synchronized (JunosDbAdapter.LOCK) {
            store.open();
            
            Iterator it = list.iterator();
            
            while(it.hasNext()) {
                VpnProfile currProf = (VpnProfile) it.next();
                if (currProf.getId() > -1) {
                	boolean updated = updateConnection(currProf.getId(),
                			currProf.getUrl(), 
                			currProf.getDisplayName(),   
                			currProf.getUsername(),  
               				currProf.getRealm(), 
                    		currProf.getRole(), 
                    		currProf.getToken(), 
                    		currProf.getPassword(),  
                    		currProf.getFlags(), 
                    		currProf.getAlias(), 
                    		currProf.getSecret(), 
                    		currProf.getHost());
                	if (!updated) {
                		ok = false;
                	}
                }
                else {
                	// The new id is returned; -1 means failure
                	int id = addConnection(currProf.getUrl(), 
                			currProf.getDisplayName(),  
                			currProf.getUsername(), 
                			currProf.getRealm(), 
                			currProf.getRole(), 
                			currProf.getToken(), 
                			currProf.getPassword(),  
                			currProf.getFlags(),
                			currProf.getUuid(), 
                			currProf.getAlias(), 
                			currProf.getSecret(), 
                			currProf.getHost());
                	if (id == -1) {
                		ok = false;
                	}
                }
            }
            // Sync the profiles kept by JunosApplication with the data store
            store.syncProfilesToApp();
            store.close();
        }
        return ok;
    }
    
    public final boolean deleteConnections(List list) {
    	boolean ok = true;
        synchronized (JunosDbAdapter.LOCK) {
            store.open();
            Iterator it = list.iterator();
            while(it.hasNext()) {
                VpnProfile currProf = (VpnProfile) it.next();
                boolean deleted = deleteConnection2(currProf.getId());
                if (!deleted) {
                	ok = false;
                }
            }
            store.close();
        }
        return ok;
    }

}

/*
 * Runs the platform VPN service and turns calls from a shared VpnService core into a
 * VpnService.Builder configuration. setVpnIp starts a configuration by creating the builder and
 * adding the tunnel address. DNS servers, routes, search domains and the MTU are then added while
 * the builder exists. establishVpn opens the tunnel, hands back its raw file descriptor and drops
 * the builder, so a later setup must begin with setVpnIp again. The host address returned by the
 * core's getIVEHostIP is carved out of each routed subnet, and each subnet is routed at most once
 * per configuration; lifecycle callbacks and non-system binds go to the core.
 */
package net.jalnero.junos.pulse.android.vpnservice;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.util.List;
import java.util.Vector;

import net.jalnero.junos.pulse.android.ui.HomeActivity;
import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class VpnServiceIcs extends android.net.VpnService {
	/**
	 * Created in onCreate; every other lifecycle callback dereferences it, so they rely on
	 * onCreate having run first.
	 */
	private VpnService m_impl = null;

	private String TAG = "vpnserviceics";

    /**
     * Holds "a.b.c.d/prefix" strings of the subnets already routed in the current configuration;
     * setVpnIp and establishVpn clear it.
     */
    private List m_routelist  =  new Vector();
    /**
     * Running total of search-domain characters plus one per domain, checked against
     * MAX_SEARCH_DOMAINS_LENGTH.
     */
    private int m_SearchDomainsLength = 0;
    private static final int MAX_SEARCH_DOMAINS_LENGTH = 90;
    /**
     * Non-null only from setVpnIp until a successful establishVpn; the DNS, route, search-domain
     * and MTU setters do nothing while it is null.
     */
    private android.net.VpnService.Builder m_vpnBuilder = null;
    /**
     * Descriptor detached by the last successful establishVpn.
     */
    int m_fd=0;
    
    // objectIP in network order, subnetIP in host order (little endian)
    private int addRoutesExcludingOneIP(long objectIP, long subnetIP, int subnetMask) {
    	// Convert to Network Byte Order Encoding. (Big Endian form)
    	subnetIP = ((subnetIP & 0x000000FFL) << 24) + ((subnetIP & 0xFF000000L) >> 24) + ((subnetIP & 0x00FF0000L) >> 8) + ((subnetIP & 0x0000FF00L) << 8);
    	// Routes the whole block when objectIP lies outside it; otherwise covers the block minus
    	// objectIP with aligned power-of-two routes. Returns how many addRoute calls were made.
    	long subnet = subnetIP;
    		
    	// We should accept objectIP also in network byte order from the caller.
	    // Unset all bits after subnet
	    // Reset to start IP address
    	for (int i=0; i<32-subnetMask; i++) {
    		subnet = subnet & ~(1<<i);
    	}
    	long start, end;

    	int rc=0;
    	int subnet_temp = (int)(subnet & 0xFFFFFFFFL);
    	
    	// The key uses the masked subnet, so two calls naming different addresses in one block
    	// count as the same; a repeat adds nothing and returns 0.
    	String subnet_tempStr = nwIntToIp(subnet_temp) + "/" + subnetMask;
    	if (m_routelist.contains(subnet_tempStr)) {    		
    		AppLog.logDebug("findRoutesExcludingOneIP route already present for " + subnet_tempStr);
    	}
    	else {
        	m_routelist.add( subnet_tempStr );	    
	    	AppLog.logDebug("findRoutesExcludingOneIP excludeIP=" + nwIntToIp((int)(objectIP & 0xFFFFFFFFL)) + " range=" + nwIntToIp((int)(subnet & 0xFFFFFFFFL)) + "/"+subnetMask);
	    	start = subnet;
	    	if (subnetMask < 32) {
	    		// 2<<(31-mask) equals 2^(32-mask), so a /24 gives end = subnet + 255; a /32 block
	    		// is just the one address.
	    		end = subnet - 1 + ((long)2<<(31-subnetMask));		    		    	
	    	}
	    	else {
	    		end = subnet;
	    	}
	    	 	    	
	    	// objectIP is inside the block, so the range is split in two passes; adj[i] records
	    	// which block sizes 2^i the lower pass used, so the upper pass adds only the others.
	    	if ((objectIP >= start) && (objectIP <= end)) {
	    		boolean [] adj = new boolean[32];
	    		for (int i=0; i<32; i++) {
	    			adj[i] = false;
	    		}
	    		
		    	while (start < objectIP) {
		        	long prev_end=0;
		    		for (int i=0; i<32; i++) {		        	
		                // possible subnet with this starting ip
		            	if ((start + ((long)2<<i) - 1 ) >= objectIP) {    		        		    		        		
		            		if (i>0) {
		            			prev_end = start + ((long)2<<(i-1)) - 1;
		            		} else {
		            			prev_end = start;
		            		}
		            		
		            	    AppLog.logDebug("Adding Route " + nwIntToIp((int) (start & 0xFFFFFFFFL)) + " -> " + nwIntToIp((int) (prev_end & 0xFFFFFFFFL)) +"  or  " + nwIntToIp((int) (start & 0xFFFFFFFFL)) + "/" + (32-i));	        		    
		            	    m_vpnBuilder.addRoute(nwIntToIp((int) (start & 0xFFFFFFFFL)), 32-i);
		            	    start = prev_end + 1;
		            	    adj[i] = true;
		            	    rc++;
		            	    break;
		            	}    		            		
		        	}
		    	}
		
		    	start = objectIP + 1;
		    	for (int i=0; i<32-subnetMask; i++) {
		    		if (adj[i] == false) {
		    			long next_end;
			        	if (i>0) {
			    			next_end = start + ((long)2<<(i-1)) - 1;
			        	} else {
			        		next_end = start;
			        	}
			    		long prev_start = start;
			    		start = next_end + 1;
			        	AppLog.logDebug("Adding Route " + nwIntToIp((int) (prev_start & 0xFFFFFFFFL)) + " -> " + nwIntToIp((int) (next_end & 0xFFFFFFFFL)) + " or " + nwIntToIp((int) (prev_start & 0xFFFFFFFFL)) + "/" + (32-i));	        	    
			        	m_vpnBuilder.addRoute(nwIntToIp((int) (prev_start & 0xFFFFFFFFL)), 32-i);
			        	rc++;
		    		}
		    	}
	    	}
	    	else {
	    		// objectIP is outside, so the block is routed whole with its own prefix.
	    		AppLog.logDebug("Unique Route " + nwIntToIp((int) (start & 0xFFFFFFFFL)) + " -> " + nwIntToIp((int) (end & 0xFFFFFFFFL)));
	    		m_vpnBuilder.addRoute(nwIntToIp((int) (start & 0xFFFFFFFFL)), subnetMask);
	    		rc++;
	    	}
    	}
    	return rc;
    }

    /**
     * Reads the int as host order: the low byte becomes the first octet, so 0x0100000A prints as
     * 10.0.0.1.
     */
    public static String intToIp(int i) {

      return ( i & 0xFF) + "." +
      ( (i >> 8 ) & 0xFF) + "." +
      ( (i >> 16 ) & 0xFF) + "." +
      ( (i >> 24 ) & 0xFF );
   }		  

	/**
	 * Network-order counterpart: the high byte is the first octet, so 0x0A000001 prints as
	 * 10.0.0.1.
	 */
	private static String nwIntToIp(int i) {

		return ((i >> 24) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
				+ ((i >> 8) & 0xFF) + "." + ((i >> 0) & 0xFF);
	}

    /**
     * Returns 0 whether or not a builder existed to take the server.
     */
    public int addVpnDns(int IP) {
    	if (m_vpnBuilder != null) {
    		AppLog.logDebug("Set DNS to " + intToIp(IP));
    		m_vpnBuilder.addDnsServer(intToIp(IP));    	
    	}
    	return 0;
    }
    
    public int addVpnIveDns(int IP) {
    	if (m_vpnBuilder != null) {	    		
    		AppLog.logDebug("Set DNS to " + intToIp(IP));
    		m_vpnBuilder.addDnsServer(intToIp(IP));
    		// On KitKat only, the DNS server also gets a /32 route. The split logic adds nothing
    		// when the server equals the host address or that /32 was already routed.
    		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
    			this.addRoutesExcludingOneIP(m_impl.getIVEHostIP() & 0xFFFFFFFFL, IP & 0xFFFFFFFFL, 32);
    		}
    	}
    	return 0;
    }
    
    public int addVpnRoute(int IP, int mask) {
    	if (m_vpnBuilder != null) {    		    		
			// mask is the prefix length, and the host address is carved out of the subnet; 0 is
			// returned however many routes were added.
			this.addRoutesExcludingOneIP(m_impl.getIVEHostIP() & 0xFFFFFFFFL, IP & 0xFFFFFFFFL, mask);
    	}
    	return 0;
    }
          
    public void clearRouteList()
    {
    	if (m_routelist !=null )
    		m_routelist.clear();  	
    }
    
    public int establishVpn() {
    	int rc = 0;
    	
    	// Resets the per-configuration state first, so the next setup starts with an empty route
    	// list and search-domain total. Returns 0 with no builder, -1 if establish returned null
    	// or threw, else the raw descriptor.
    	m_SearchDomainsLength = 0;
     	clearRouteList();
    	
    	if (m_vpnBuilder != null) {
    		String host = m_impl.getHost();
    		// The session name is set only when the core reports a non-empty host.
    		if (!TextUtils.isEmpty(host)) {
    			m_vpnBuilder.setSession(host);
    		}
    		// The configure intent lets the system open HomeActivity on tabId 1 so the user can
    		// configure the connection.
    		Intent configureIntent = new Intent(getApplicationContext(), HomeActivity.class);    		
    		configureIntent.putExtra("tabId", 1); 
    		
    		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, configureIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            m_vpnBuilder.setConfigureIntent(pendingIntent);

    		AppLog.logDebug("Establish VPN");
    		ParcelFileDescriptor fd = null;
    		try {
    		 	fd = m_vpnBuilder.establish();
    		 	
    		} catch (Exception ex) {
    			AppLog.logDebugWithThrowable("Unable to establish vpn socket:", ex);
    		}
    		if (fd == null) {
    			rc = -1;
    			AppLog.logError2("Unable to establish VPN");
    		} else {
    			// detachFd leaves closing the descriptor to the caller; clearing the builder
    			// afterwards makes the setters no-ops until setVpnIp creates a new one.
    			m_fd = fd.detachFd();
    			
    			protect(m_fd);
    			m_vpnBuilder = null;
    			
    			rc = m_fd;
    			AppLog.logDebug("returning fd "+ m_fd);
    		}
    	}

    	return rc;
    }
        
	@Override
	public IBinder onBind(Intent intent) {
	
		String actionName = intent.getAction();
		
		AppLog.logDebug("VpnServiceIcs onBind action=" + actionName);
		
		// the system binds with the VpnService action
		if (actionName != null && actionName.equals("android.net.VpnService")) {
			return super.onBind(intent);
		}
		else {
			// Any other action, including a null one, gets the core's binder.
			return m_impl.onBind(intent);
		}
	}

	@Override
	public void onCreate() {
		AppLog.logDebug("onCreate");
		super.onCreate();
		m_impl = new VpnService();
		m_impl.onCreate(getApplicationContext(), this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		m_impl.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		m_impl.onLowMemory();
	}

	@Override
	public void onRevoke() {
	    AppLog.logDebug("VpnServiceIcs onRevoke");
	    // The system's revocation is handled by stopping through the core.
	    m_impl.stopVpnImpl();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLog.logDebug("onStartCommand " + flags + startId + intent);
		// Returns 0 (START_STICKY_COMPATIBILITY); a start request is only logged.
		return 0;
	}
	
	public boolean protectSocket(int psock) {
	    AppLog.logDebug("Protect sock " + psock);
		// Uses the framework's protect to keep this socket's traffic out of the tunnel, returning
		// its success flag.
		return protect(psock);	
	}
	
    public int setSearchDomain(String search_domain) {
    	int rc = -1;
    	if (m_vpnBuilder != null) {     		
    		try {
    			// Each domain costs its length plus one, and the sum must stay below 90. Starting
    			// at 0, a 20-character domain brings it to 21, while a domain that would bring it
    			// to 90 or more is refused with -1. A null domain throws inside the try and also
    			// yields -1.
    			if (m_SearchDomainsLength + search_domain.length() + 1 < MAX_SEARCH_DOMAINS_LENGTH) {
		    		m_vpnBuilder.addSearchDomain(search_domain);
		    		m_SearchDomainsLength = m_SearchDomainsLength + search_domain.length() + 1;
		    		AppLog.logDebug("Set Search Domain " + search_domain);
		    		rc = 0;
    			}
    			else {
    				AppLog.logDebug("Search Domain " + search_domain + " not added due to size limit");
    			}
    		} catch (Exception e) {
    			AppLog.logDebug("addSearchDomain exception search_domain=" + search_domain + " Exception: " + e);
    		}
    	}
    	return rc;
    }
    
    
    public int setVpnIp(int IP, int metric) {    
		clearRouteList();
		AppLog.logDebug("Set ip " + intToIp(IP) + " metric " + metric);
    	if (m_vpnBuilder == null) {
    		// Begins a configuration: the route list is cleared, a builder is created if absent,
    		// and the address is added as a /32.
    		m_vpnBuilder = new android.net.VpnService.Builder();
    	}

    	m_vpnBuilder.addAddress(intToIp(IP), 32);
    	// metric serves as a prefix length here: below 32, the address's subnet is routed with the
    	// host address excluded; at 32 or above, no route is added.
    	if (metric < 32) {
			this.addRoutesExcludingOneIP(m_impl.getIVEHostIP() & 0xFFFFFFFFL, IP & 0xFFFFFFFFL, metric);
    	}
    	return 0;
    }

    public int setVpnMtu(int mtu) {
    	if (m_vpnBuilder != null) {
    		try {
    			// The builder rejects an out-of-range MTU; the error is only logged and 0 is still
    			// returned.
    			m_vpnBuilder.setMtu(mtu);
    			AppLog.logDebug("Set Mtu to " + mtu);
    		} catch (IllegalArgumentException e) {
    			AppLog.logDebug("setVpnMtu exception mtu=" + mtu + " Exception: " + e);
    		} catch (Exception e) {
    			AppLog.logDebug("setVpnMtu exception mtu=" + mtu + " Exception: " + e);
    		}
    	}
    	
    	return 0;
    }
    
	@SuppressWarnings("deprecation")
	public void startForeground() {
		Context context = getApplicationContext();
		Intent intent = new Intent(context, HomeActivity.class);
		intent.putExtra("tabId", 1);
		// The same constant serves as the request code and the notification id, so repeated calls
		// replace one notification.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				574138, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		CharSequence tickerText = context.getString(R.string.app_name);
		CharSequence contentTitle = context.getString(R.string.vpn_foreground_notification_title);
		CharSequence contentText = context.getString(R.string.vpn_foreground_notification_text);
		Notification notification = new Notification(R.drawable.status_icon,
				tickerText, System.currentTimeMillis());
		// Ongoing and not clearable by the user, with the light on for 100 ms and off for 5000 ms.
		notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_SHOW_LIGHTS;
		notification.ledOnMS = 100;
		notification.ledOffMS = 5000;
		notification.setLatestEventInfo(context, contentTitle, contentText,
				pendingIntent);
		startForeground(
				574138,
				notification);

	}	
}

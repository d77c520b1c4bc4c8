/*
 * Runs the tunnel through the GenericVpnService framework, turning calls from a shared VpnService
 * core into a GenericVpnService.Builder configuration. setVpnIp creates the builder and adds the
 * address; DNS, routes, search domains and the MTU follow while the builder exists. establishVpn
 * opens the tunnel, returns its raw descriptor and drops the builder, so the next setup must start
 * with setVpnIp. prepareToStart and prepareToStop call the framework's prepare for a named
 * profile, and that name becomes the session name. Once setPerAppVpn turns per-app mode on, no
 * routes are added; otherwise each subnet is routed once per configuration, with the core's host
 * address carved out.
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

import com.sec.vpn.knox.GenericVpnService;

import java.util.List;
import java.util.Vector;

import net.jalnero.junos.pulse.android.ui.HomeActivity;
import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class VpnServiceKnox extends GenericVpnService {
	/**
	 * Created in onCreate; the other lifecycle callbacks and the route setters dereference it.
	 */
	private VpnService m_impl = null;

	private String TAG = "KnoxVPN";

    /**
     * "a.b.c.d/prefix" strings of the subnets routed in the current configuration; setVpnIp and
     * establishVpn clear it.
     */
    private List m_routelist  =  new Vector();
    /**
     * Sum of search-domain lengths plus one per domain, compared with MAX_SEARCH_DOMAINS_LENGTH.
     */
    private int m_SearchDomainsLength = 0;
    private static final int MAX_SEARCH_DOMAINS_LENGTH = 90;
    /**
     * Set only by setPerAppVpn; when true, setVpnIp, addVpnRoute and addVpnIveDns add no routes,
     * and prepareToStop passes its inverse to prepare.
     */
    private boolean mIsPerAppVpn = false;
    /**
     * Exists only between setVpnIp and a successful establishVpn; the setters are no-ops while it
     * is null.
     */
    private GenericVpnService.Builder m_vpnBuilder = null;
    int m_fd=0;
    /*
     * Profile name passed to the framework as the session name.
     */
    private String mProfileName;
    
    // objectIP in network order, subnetIP in host order (little endian)
    private int addRoutesExcludingOneIP(long objectIP, long subnetIP, int subnetMask) {
    	// Convert to Network Byte Order Encoding. (Big Endian form)
    	subnetIP = ((subnetIP & 0x000000FFL) << 24) + ((subnetIP & 0xFF000000L) >> 24) + ((subnetIP & 0x00FF0000L) >> 8) + ((subnetIP & 0x0000FF00L) << 8);
    	// Routes the whole block when objectIP lies outside it; otherwise covers the block minus
    	// objectIP with aligned power-of-two routes. Returns the number of addRoute calls.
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
    	
    	// Deduplicates on the masked subnet and prefix; a subnet already in the list adds nothing
    	// and returns 0.
    	String subnet_tempStr = nwIntToIp(subnet_temp) + "/" + subnetMask;
    	if (m_routelist.contains(subnet_tempStr)) {    		
    		AppLog.logDebug("VpnServiceKnox findRoutesExcludingOneIP route already present for " + subnet_tempStr);
    	}
    	else {
        	m_routelist.add( subnet_tempStr );	    
	    	AppLog.logDebug("VpnServiceKnox findRoutesExcludingOneIP excludeIP=" + nwIntToIp((int)(objectIP & 0xFFFFFFFFL)) + " range=" + nwIntToIp((int)(subnet & 0xFFFFFFFFL)) + "/"+subnetMask);
	    	start = subnet;
	    	if (subnetMask < 32) {
	    		// 2<<(31-mask) is 2^(32-mask), so a /28 gives end = subnet + 15, while /32 ends at
	    		// subnet itself.
	    		end = subnet - 1 + ((long)2<<(31-subnetMask));		    		    	
	    	}
	    	else {
	    		end = subnet;
	    	}
	    	 	    	
	    	// objectIP is inside the block: the lower pass fills up to it and marks each used size
	    	// 2^i in adj, and the upper pass adds each unmarked size once.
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
		            		
		            	    AppLog.logDebug("VpnServiceKnox Adding Route " + nwIntToIp((int) (start & 0xFFFFFFFFL)) + " -> " + nwIntToIp((int) (prev_end & 0xFFFFFFFFL)) +"  or  " + nwIntToIp((int) (start & 0xFFFFFFFFL)) + "/" + (32-i));	        		    
		            	    m_vpnBuilder.addRoute(nwIntToIp((int) (start & 0xFFFFFFFFL)), 32-i);
		            	    start = prev_end + 1;
		            	    adj[i] = true;
		            	    rc++;
		            	    break;
		            	}    		            		
		        	}
		    	}
		
		    	// Continuing past objectIP from 10, the unused sizes give .10/31 (10..11) and
		    	// .12/30 (12..15); size 8 was already used, so the block ends at .15 and rc is 4.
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
			        	AppLog.logDebug("VpnServiceKnox Adding Route " + nwIntToIp((int) (prev_start & 0xFFFFFFFFL)) + " -> " + nwIntToIp((int) (next_end & 0xFFFFFFFFL)) + " or " + nwIntToIp((int) (prev_start & 0xFFFFFFFFL)) + "/" + (32-i));	        	    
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
     * Host-order conversion: the low byte prints first, so 0x0100000A becomes 10.0.0.1.
     */
    public static String intToIp(int i) {

      return ( i & 0xFF) + "." +
      ( (i >> 8 ) & 0xFF) + "." +
      ( (i >> 16 ) & 0xFF) + "." +
      ( (i >> 24 ) & 0xFF );
   }		  

	/**
	 * Network-order conversion: the high byte prints first, so 0x0A000001 becomes 10.0.0.1.
	 */
	private static String nwIntToIp(int i) {

		return ((i >> 24) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
				+ ((i >> 8) & 0xFF) + "." + ((i >> 0) & 0xFF);
	}

    /**
     * Returns 0 even when no builder exists and the server is dropped.
     */
    public int addVpnDns(int IP) {
    	if (m_vpnBuilder != null) {
    		AppLog.logDebug("VpnServiceKnox Set DNS to " + intToIp(IP));
    		m_vpnBuilder.addDnsServer(intToIp(IP));    	
    	}
    	return 0;
    }
    
    public int addVpnIveDns(int IP) {
    	if (m_vpnBuilder != null) {	    		
    		AppLog.logDebug("VpnServiceKnox Set DNS to " + intToIp(IP));
    		m_vpnBuilder.addDnsServer(intToIp(IP));
    		// On KitKat, outside per-app mode, the DNS server gets a /32 route unless it equals
    		// the host address or is already routed.
    		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
    			/* Do not add route for IVE IP in case of per-app-vpn */

    			if (!mIsPerAppVpn) {
    				this.addRoutesExcludingOneIP(m_impl.getIVEHostIP() & 0xFFFFFFFFL, IP & 0xFFFFFFFFL, 32);
    			}
    		}    			
    	}
    	return 0;
    }
    
    public int addVpnRoute(int IP, int mask) {
		// Per-app mode skips routing altogether; mask is the prefix length, and 0 is returned
		// either way.
		if ((m_vpnBuilder != null) && (mIsPerAppVpn == false)) {    		    		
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
    	
    	// Resets the route list and search-domain total so the next configuration starts empty.
    	// Returns 0 with no builder, -1 when establish yields null or throws, else the descriptor.
    	m_SearchDomainsLength = 0;
     	clearRouteList();
    	
    	if (m_vpnBuilder != null) {
    		
    		String profName;
    		// An empty or null profile name falls back to the core's host; no configure intent is
    		// set here.
    		if(TextUtils.isEmpty(mProfileName))
    			profName = m_impl.getHost();
    		else
    			profName = mProfileName;
    		m_vpnBuilder.setSession(profName);

    		AppLog.logDebug("Establish VPN");
    		ParcelFileDescriptor fd = null;
    		try {
    		 	fd = m_vpnBuilder.establish();
    		 	
    		} catch (Exception ex) {
    			AppLog.logDebugWithThrowable("VpnServiceKnox Unable to establish vpn socket: ", ex);
    		}
    		if (fd == null) {
    			rc = -1;
    			AppLog.logError2("VpnServiceKnox Unable to establish VPN");
    		} else {
    			// The caller now owns the detached descriptor; nulling the builder makes the
    			// setters ignore calls until setVpnIp runs again.
    			m_fd = fd.detachFd();
    			
    			protect(m_fd);
    			m_vpnBuilder = null;
    			
    			rc = m_fd;
    			AppLog.logDebug("VpnServiceKnox establishVpn returning fd "+ m_fd);
    		}
    	}

    	return rc;
    }
        
	@Override
	public IBinder onBind(Intent intent) {
	
		String actionName = intent.getAction();
		
		AppLog.logDebug("VpnServiceKnox onBind action=" + actionName + " pid=" + android.os.Process.myPid());
		
		// the system binds with the VpnService action
		if (actionName != null && actionName.equals("android.net.VpnService")) {
			return super.onBind(intent);
		}
		else {
			// Non-system actions, including a null one, get the core's binder.
			return m_impl.onBind(intent);
		}
	}

	@Override
	public void onCreate() {
		AppLog.logDebug("VpnServiceKnox onCreate");
		super.onCreate();
		m_impl = new VpnService();
		// The core receives the application context and this service.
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
	    AppLog.logDebug("VpnServiceKnox onRevoke");
	    // Revocation is handled by stopping through the core.
	    m_impl.stopVpnImpl();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLog.logDebug("VpnServiceKnox onStartCommand " + flags + " " + startId + " " + intent);
		// Returns 0 (START_STICKY_COMPATIBILITY); a start is only logged.
		return 0;
	}
	public Intent prepareToStart(String profName, boolean isPerAppVpn)
	{
		AppLog.logDebug("prepareToStart: profName="+ profName + " isPerAppVpn="+isPerAppVpn);
		mProfileName = profName;
		// Stores the name for establishVpn's session, then returns the Intent from prepare, called
		// with this service, the name, the inverse of isPerAppVpn and true. isPerAppVpn is not
		// saved here; mIsPerAppVpn changes only through setPerAppVpn.
		return prepare(VpnServiceKnox.this, profName, !isPerAppVpn, true);
	}
	
	public void prepareToStop(String profName)
	{
		AppLog.logDebug("prepareToStop: profName="+ profName + " mIsPerAppVpn="+mIsPerAppVpn);
		// Takes the per-app flag from mIsPerAppVpn and passes false; clearing the name afterwards
		// makes a later establishVpn fall back to the host.
		prepare(VpnServiceKnox.this, profName, !mIsPerAppVpn, false);
		mProfileName = null;
	}
	public boolean protectSocket(int psock) {
	    AppLog.logDebug("VpnServiceKnox Protect sock " + psock);
		// Keeps this socket's traffic out of the tunnel and returns protect's result.
		return protect(psock);	
	}
	
	public void setPerAppVpn(boolean isPerAppVpn)
	{
		mIsPerAppVpn = isPerAppVpn;
	}
    public int setSearchDomain(String search_domain) {
    	int rc = -1;
    	if (m_vpnBuilder != null) {     		
    		try {
    			// Each domain adds its length plus one, and the total must stay below 90: two
    			// 40-character domains bring it to 41 and then 82, and a further 10-character one
    			// (93) is refused with -1. A null domain throws in the try and returns -1.
    			if (m_SearchDomainsLength + search_domain.length() + 1 < MAX_SEARCH_DOMAINS_LENGTH) {
		    		m_vpnBuilder.addSearchDomain(search_domain);
		    		m_SearchDomainsLength = m_SearchDomainsLength + search_domain.length() + 1;
		    		AppLog.logDebug("VpnServiceKnox Set Search Domain " + search_domain);
		    		rc = 0;
    			}
    			else {
    				AppLog.logDebug("VpnServiceKnox Search Domain " + search_domain + " not added due to size limit");
    			}
    		} catch (Exception e) {
    			AppLog.logDebug("VpnServiceKnox addSearchDomain exception search_domain=" + search_domain + " Exception: " + e);
    		}
    	}
    	return rc;
    }
    
    
    public int setVpnIp(int IP, int metric) {    
		clearRouteList();
		AppLog.logDebug("VpnServiceKnox Set ip " + intToIp(IP) + " metric " + metric);
    	if (m_vpnBuilder == null) {
    		// Starts a configuration; this builder is constructed with this service.
    		m_vpnBuilder = new GenericVpnService.Builder(VpnServiceKnox.this);
    	}

    	m_vpnBuilder.addAddress(intToIp(IP), 32);
    	// metric acts as a prefix length: below 32, and outside per-app mode, the address's subnet
    	// is routed minus the host address.
    	if ((metric < 32) && (mIsPerAppVpn == false)) {
			this.addRoutesExcludingOneIP(m_impl.getIVEHostIP() & 0xFFFFFFFFL, IP & 0xFFFFFFFFL, metric);
    	}
    	return 0;
    }

    public int setVpnMtu(int mtu) {
    	if (m_vpnBuilder != null) {
    		try {
    			// A rejected MTU is only logged; 0 is returned regardless.
    			m_vpnBuilder.setMtu(mtu);
    			AppLog.logDebug("VpnServiceKnox Set Mtu to " + mtu);
    		} catch (IllegalArgumentException e) {
    			AppLog.logDebug("VpnServiceKnox setVpnMtu exception mtu=" + mtu + " Exception: " + e);
    		} catch (Exception e) {
    			AppLog.logDebug("VpnServiceKnox setVpnMtu exception mtu=" + mtu + " Exception: " + e);
    		}
    	}
    	
    	return 0;
    }
    
	@SuppressWarnings("deprecation")
	public void startForeground() {
		Context context = getApplicationContext();
		Intent intent = new Intent(context, HomeActivity.class);
		intent.putExtra("tabId", 1);
		// One constant is both the request code and the notification id, so repeated calls update
		// the same notification.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				574138, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		CharSequence tickerText = context.getString(R.string.app_name);
		CharSequence contentTitle = context.getString(R.string.vpn_foreground_notification_title);
		CharSequence contentText = context.getString(R.string.vpn_foreground_notification_text);
		Notification notification = new Notification(R.drawable.status_icon,
				tickerText, System.currentTimeMillis());
		// The notification is ongoing and not clearable, with the light on for 100 ms and off for
		// 5000 ms.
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

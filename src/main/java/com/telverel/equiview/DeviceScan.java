/*
 * Hosts the device-scan screen: it finds receivers on the local network, lists them, and opens
 * Login for the chosen one. A short timer started from onPostResume checks connectivity, then
 * either fetches one receiver from an IP passed in by another app or starts SearchDeviceThread,
 * which fills the shared static vecDevAnnounce and the display list items in the same order.
 * onCreate must run first: it sets the licence type in Global, builds Global.wpsClient and sets up
 * the preferences used by the register/deregister menu flow in RegisterThread. List positions and
 * the menu's manual-entry choice are handed to Login as an index into vecDevAnnounce.
 */
package com.telverel.equiview;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telverel.util.KeyClient;
import com.telverel.util.WPSUtilJniWrapper;
import com.telverel.util.WifiLock;
import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

public class DeviceScan extends ListActivity 
{
	/**
	 * Static so Login can read the receiver chosen by index; cleared and refilled by each
	 * discovery, or replaced by a single entry when an IP arrives by intent.
	 */
	public static Vector<DevAnnounceType> vecDevAnnounce = new Vector<DevAnnounceType>(); 
	
	private Button btnSearch;
	private TextView tvPrompt;	
	/**
	 * Shared by the search, register and deregister flows; whichever flow runs last owns it, and
	 * each dismisses it only if it is still showing.
	 */
	public ProgressDialog progDlg = null;
	/**
	 * Display strings kept parallel to vecDevAnnounce: entry i here describes vecDevAnnounce entry
	 * i. Created in onCreate and cleared at the start of each list rebuild.
	 */
	private List<String> items = null;        
    private WifiLock wifiLock;
    
    /**
     * Limits the automatic search to the first resume that finds a network; it stays true while no
     * network is found, so a later resume tries again.
     */
    private boolean bAppFirstStart = true;
    /**
     * Recreated on each resume; its onFinish cancels it before doing the work.
     */
    private CountDownTimer m_timer;
    
    /**
     * Set in onCreate and shared statically; RegisterThread writes the serial number and encoded
     * licence type through editor, and onCreate reads them back.
     */
    public static SharedPreferences mySharePreference= null;
    public static SharedPreferences.Editor editor = null;
    
    public ImageView   TCLImage = null;
    
    EditText sn_text = null;
    
    /**
     * Value of the "ip" extra from the launching intent, or null when the screen was opened
     * normally.
     */
    public String ipFromOtherActivity = null;
    
	public static String intToIp(int i) {   
		   return (i & 0xFF)+"."+((i >> 8 ) & 0xFF)+"."+((i >> 16 ) & 0xFF)+"."+(i >> 24 & 0xFF);
	}
	
	/**
	 * Returns the first non-loopback address of the first interface that has one, in enumeration
	 * order, which may be IPv4 or IPv6. Null means none was found or the interface list could not
	 * be read; onPostResume treats null as no network.
	 */
	public String getLocalIpAddress() {
	    try {
	    	Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
	        while (en.hasMoreElements()) {
	           NetworkInterface intf = en.nextElement();
	           
	           Log.d("AWSENDER","DeviceScan:: Found NIC = " + intf.getName() );
	           for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
	           {
	               InetAddress inetAddress = enumIpAddr.nextElement();
	               
	               if (!inetAddress.isLoopbackAddress()) {
	            	   Log.d("AWSENDER","DeviceScan:: Found non-loopback address = " + inetAddress.getHostAddress());
	                   return inetAddress.getHostAddress();                  
	               }
	           }
	       }      
	    } catch (SocketException ex) {
	    	Log.e("AWSENDER","DeviceScan:: ",ex );
	    }
	   
	    return null;	    
	}
	
    /**
     * Hides the licence type by adding a MAC-based sum before it is stored in preferences. Without
     * an active Wi-Fi network, or on any error, the value is returned unchanged.
     */
    public int encLicenseType(int licenseType)
    {
    	WifiManager wifiMan = (WifiManager)getSystemService(Context.WIFI_SERVICE);
    	WifiInfo wifiInfo;
    	String[] temp;
    	int addNum = 0;
    	int enLicenseType = licenseType;
		
		try
		{				
			wifiInfo = wifiMan.getConnectionInfo();
			if (wifiInfo.getNetworkId() != -1)
			{
				temp = wifiInfo.getMacAddress().split(":");				
				// Sums every other MAC octet (indices 0, 2, 4) as hex; for "00:11:22:33:44:55"
				// that is 0x00+0x22+0x44 = 102, so 8226 is stored as 8328.
				for (int i=0 ; i<temp.length ; i+=2)
				    addNum += Integer.valueOf(temp[i],16);
				
				enLicenseType = licenseType+addNum;	//enc.
			}						
		}
		catch(Exception e)
		{
			Log.e("AWSENDER","DeviceScan:: " + e);
		}
		
		return enLicenseType;
    }
    
    /**
     * Reverses encLicenseType by subtracting the same MAC-based sum, so it only recovers the
     * stored type on a device reporting the same MAC; 8328 minus 102 gives back 8226.
     */
    public int decLicenseType(int licenseType)
    {
    	WifiManager wifiMan = (WifiManager)getSystemService(Context.WIFI_SERVICE);
    	WifiInfo wifiInfo;
    	String[] temp;
    	int subNum = 0;
    	// Stays 0 when there is no active Wi-Fi network or the read fails, unlike encLicenseType
    	// which then returns its input.
    	int disLicenseType = 0;
		
		try
		{				
			wifiInfo = wifiMan.getConnectionInfo();
			if (wifiInfo.getNetworkId() != -1)
			{
				temp = wifiInfo.getMacAddress().split(":");				
				for (int i=0 ; i<temp.length ; i+=2)
				    subNum += Integer.valueOf(temp[i],16);
				
				disLicenseType = licenseType-subNum; //dec.				
			}						
		}
		catch(Exception e)
		{
			Log.e("AWSENDER","DeviceScan:: " + e);
		}
		
		return disLicenseType;
    }
    
    /**
     * Defers the connectivity check and first search by 500 ms after the activity resumes, using a
     * one-shot timer.
     */
    @Override
    protected void onPostResume () {
    	Log.v("AWSENDER","DeviceScan:: OnPostResume");
    	super.onPostResume();
    	
		// With interval equal to duration, onTick does nothing and only onFinish matters.
		m_timer = new CountDownTimer(500, 500)
		{
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {					
				m_timer.cancel();				
				
				// Any non-loopback address counts as connected; otherwise the user is offered the
				// Wi-Fi settings screen below.
				if (getLocalIpAddress() != null) //Network is connected
	        	{
	    	    	if (bAppFirstStart)
	    	    	{
	    	    		// When another app supplied an IP, discovery is skipped and the single
	    	    		// receiver at that address is queried and opened at once.
	    	    		if (ipFromOtherActivity != null) //if launched by the other app, that is, with "ip" intent.
	    	    		{
	    	 				try 
	    	 				{    
	    	    				DevAnnounceType DevAnnounce = new DevAnnounceType();
	    	    				
	    	    				//5 Sec timeout
	    	    				Global.wpsClient.GetDevAnnounceThruIP(InetAddress.getByName(ipFromOtherActivity),
	    	    					  									DevAnnounce, 5);
	    	    				      	    				
	    	    				// The list is reduced to the one announced device so index 0
	    	    				// passed to Login refers to it; this activity then finishes.
	    	    				vecDevAnnounce.clear();
	    	    				vecDevAnnounce.add(DevAnnounce);
	    	    				
	    	    				Intent intent = new Intent();
	    	        	        
	    	    	        	Bundle bundle = new Bundle();
	    	    	        	bundle.putInt("SelectDeviceIndex", 0); //select first one.
	    	    	        	intent.putExtras(bundle);		            	        	
	    	    	        
	    	    	        	intent.setClass(DeviceScan.this, Login.class);			
	    	    	        	startActivity(intent);					
	    	    	        	finish();
	    		            } 
	    		            catch (WPSException e) 
	    		            {    			            	
	    		            	// On failure the search button is re-enabled so the user can fall
	    		            	// back to a normal scan.
	    		            	Log.e("AWSENDER","DeviceScan:: " + e);
	    		            	Global.MessageBox(DeviceScan.this, getString(R.string.STR_IDX_ERROR),getString(R.string.STR_IDX_RCV_NOT_FOUND_PLZ_CHECK_NET),0,true,false);    		            			    		            	
	    		            	btnSearch.setEnabled(true);    		            	
	    		            }
	    		            catch(UnknownHostException e)
	    		            {
	    		            	Log.e("AWSENDER","DeviceScan:: " + e);
	    		            	Global.MessageBox(DeviceScan.this, getString(R.string.STR_IDX_ERROR),getString(R.string.STR_IDX_HOST_UNKNOWN),0,true,false);    		            			    		            	
	    		            	btnSearch.setEnabled(true);    		            	
	    		            }	    		            
	    	    		}
	    	    		else
	    	    		{	    	    			    	    	
	    	    			// Normal start: show progress and scan; SearchDeviceThread dismisses
	    	    			// the dialog and re-enables the button when done.
	    	    			progDlg =  ProgressDialog.show(DeviceScan.this, "", getResources().getString(R.string.STR_IDX_SEARCH_RECEIVER) + "...");
	    	            							
	    	    			SearchDeviceThread(null, "SearchDevice", progDlg);
	    	    		}
	    	    	}
	    	    	
	    	    	// Set only on the connected path, so later resumes do not rescan
	    	    	// automatically.
	    	    	bAppFirstStart = false;
	        	}
	        	else
	        	{
	            	// Not connected: the dialog offers Wi-Fi settings, and bAppFirstStart stays
	            	// true so the next resume checks again.
	            	AlertDialog.Builder alert = new AlertDialog.Builder(DeviceScan.this);
	            	
	            	alert.setTitle(getResources().getString(R.string.STR_IDX_NETWORK_ERROR));
	            	alert.setMessage(getResources().getString(R.string.STR_IDX_SHOULD_CONNECT_NET));
	            	
	            	alert.setPositiveButton(getResources().getString(R.string.STR_IDX_YES), new DialogInterface.OnClickListener()
	                {
	         			@Override
	         			public void onClick(DialogInterface dialog, int which) 
	         			{
	         				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)); //Switch to wifi config screen
	         			}
	                });
	            	
	            	alert.setNegativeButton(getResources().getString(R.string.STR_IDX_NO), new DialogInterface.OnClickListener() 
	                {
	         			@Override
	         			public void onClick(DialogInterface dialog, int which) {}                    
	                });
	            	
	            	alert.show();	
	            	
	            	btnSearch.setEnabled(true);
	        	}	
			}		
		};
		
		m_timer.start();
    }
    
    /**
     * Sets the licence type before super.onCreate, then builds the UI, reads the "ip" extra, takes
     * the Wi-Fi lock and creates the shared Global.wpsClient. The search button starts disabled;
     * it is enabled later by the search or error paths.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
    	Log.v("AWSENDER","DeviceScan:: OnCreate()");
      	    
    	String strAppName;
    	
    	strAppName = getString(R.string.app_name);
    	
    	mySharePreference = PreferenceManager.getDefaultSharedPreferences(this);
    	editor = mySharePreference.edit();

    	// For these app names the licence depends only on today's date against
    	// Global.ExpirationDate: 5885 after it, 8226 until then.
    	if (strAppName.equalsIgnoreCase("tcl scrproj")     	      ||
    			strAppName.equalsIgnoreCase("tcl?\ufffd\u80fd\u4f20\ufffd?") 		  || 
    			strAppName.equalsIgnoreCase("tcl?\ufffd\u80fd?\ufffd\u5f71") 	  ||
    			strAppName.equalsIgnoreCase("sphone2tv")          ||
    			strAppName.equalsIgnoreCase("internal sender"))
    	{
    		GregorianCalendar dateToday =new GregorianCalendar();
    		
    		if (dateToday.after(Global.ExpirationDate))
    		{
    			Log.w("AWSENDER","The app is expired.");  
    			Global.m_LicensedType = 5885;
    		}
    		else
    		{
    			Log.i("AWSENDER","You can use this app until it hits the expiration date."); 
    			Global.m_LicensedType = 8226;
    		}	
		}
    	else if(strAppName.equalsIgnoreCase("equiview"))
    	{
    		// Reads the stored encoded type and decodes it; the default is encLicenseType(5885) so
    		// decoding a missing entry yields 5885 on the same MAC.
    		Global.m_LicensedType = decLicenseType(mySharePreference.getInt("LicenseType", encLicenseType(5885)));   //Default type is Nonlicensed.
    	}
    	else
    	{
    		//Licensed Version    	
    		Global.m_LicensedType = 8226;
    	}   	    
    	
    	// 8226 is the only value logged as licensed; every other value is logged as non-licensed.
    	if (Global.m_LicensedType == 8226)       	
    		Log.i("AWSENDER",strAppName + ":Licensed Version");
    	else
    		Log.i("AWSENDER",strAppName + ":NonLicensed Version");  
    	
    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.device_scan);
        
        Intent intent = getIntent();
        
    	Bundle bundle = intent.getExtras();
		// Extras are optional; with none, ipFromOtherActivity stays null and onPostResume runs a
		// normal scan.
		if (bundle != null)
		{
			ipFromOtherActivity = bundle.getString("ip");
			
			if (ipFromOtherActivity != null)
				Log.i("AWSENDER","Launched by the other app. Required IP from other app:" + ipFromOtherActivity);
		}
        
        //Keep Wi-Fi awake while this app is running.
        wifiLock = new WifiLock(this, "SPhone2TV");
        // The lock is released on the back-key and Exit paths, not in onDestroy.
        wifiLock.acquire();
                
        btnSearch = (Button) findViewById(R.id.ButtonSearchDevice);        
        tvPrompt=(TextView) findViewById(R.id.TextViewPrompt);
        // Stays disabled until a search or connectivity check finishes and re-enables it.
        btnSearch.setEnabled(false);
        
        TCLImage = (ImageView)findViewById(R.id.ImageTCL);
        TCLImage.setImageResource(R.drawable.tcl);
        TCLImage.setVisibility(View.GONE);
        
        // The image is shown only for these three app names; otherwise it stays GONE.
        if (strAppName.equalsIgnoreCase("tcl scrproj")     	 ||
			strAppName.equalsIgnoreCase("tcl?\ufffd\u80fd\u4f20\ufffd?") 		     || 
			strAppName.equalsIgnoreCase("tcl?\ufffd\u80fd?\ufffd\u5f71")
			)
        {
        	TCLImage.setVisibility(View.VISIBLE);
        }        
        
        try 
        {        	
			Global.wpsClient = new WPSClientAdapter();
			
			// A 32-bit frame buffer selects CF_DEFAULT; any other depth selects CF_16BPP_565.
			if(WPSUtilJniWrapper.getFBBPP() == 32)			                     
				Global.wpsClient.Set16BitFormat(WPSClient.CF_DEFAULT);          
			else
				Global.wpsClient.Set16BitFormat(WPSClient.CF_16BPP_565);
			
			Global.wpsClient.SetIbQueueSize(0);
			Global.wpsClient.SetAndroidScreenCapService(getApplicationContext(), ScreenCapService.class);
			
			// Lets other parts of the program reach this activity through Global.
			Global.m_DeviceScanContext = this;
		} 
        catch (WPSException e) 
        {
        	Log.e("AWSENDER","DeviceScan:: ",e);
			// On failure onCreate stops here, so items stays unset and the search button gets no
			// click listener.
			return;
		}

        items = new ArrayList<String>();
                
        tvPrompt.setText(getString(R.string.STR_IDX_SELECT_RECEIVER));
        
        // Each press shows a new progress dialog and starts another discovery thread.
        btnSearch.setOnClickListener(new Button.OnClickListener() 
        {			
			public void onClick(View v) 
			{					
		        progDlg =  ProgressDialog.show(DeviceScan.this, "", getString(R.string.STR_IDX_SEARCH_RECEIVER) + "...");
				
				SearchDeviceThread(null, "SearchDevice", progDlg);				
			}
		});
    }

    /**
     * Registers or deregisters serial sn with the key server, chosen by name "Register" or
     * "Deregister". It runs on whatever thread calls it; the menu handlers post it to the UI
     * thread. It needs an active Wi-Fi network with a non-empty MAC, which is sent as the device
     * id.
     */
    protected void RegisterThread(ThreadGroup group, String sn, String name, ProgressDialog progressDlg) 
	{
		 Account[] accounts = AccountManager.get(this).getAccounts();
		 	String szEmail = "";
		 	String id = "";
		 	boolean bGetIdOK;
		 	KeyClient kc = null;
		 	 
		 	// Each account overwrites szEmail, so the last account's name is sent; with no
		 	// accounts it stays empty.
		 	for (Account account : accounts) 
		 	{	    
		 	    	szEmail = account.name;		    	
		 	}	
		 	
		 	WifiManager wifiMan = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		 	WifiInfo wifiInfo;
	
		    try 
		    {			    			     
			 	bGetIdOK = false;
		 		wifiInfo = wifiMan.getConnectionInfo(); 
		 		
		 		// A network id of -1 means Wi-Fi has no current network, so no MAC-based id is
		 		// taken.
		 		if (wifiInfo.getNetworkId() != -1)
		 		{
		 			id = wifiInfo.getMacAddress();
		 			if (id.length() > 0)
		 				bGetIdOK = true;
		 			else
		 				Log.w("AWSENDER", "DeviceScan:: Device id length = 0."); 
		 		}
		 		else
		 		{
		 			Log.w("AWSENDER", "DeviceScan:: Can not get network id."); 
		 		}
		 	
			 	// Without an id nothing is sent; the finally block still commits preferences and
			 	// dismisses the dialog.
			 	if (!bGetIdOK)
			 	{
			 		Log.e("AWSENDER","DeviceScan:: Can not get device Id. Failed to register/deregister."); 
			 		new AlertDialog.Builder(DeviceScan.this)
					.setMessage("We're sorry that we can not get the device ID! Please send back the problem log back for this error. Please close the dialog and then press MENU key to do this.")
					.setPositiveButton(getString(R.string.STR_IDX_OK), null)
					.show();	
			 		
					return;
			 	}
		    	
		    	 // A startConn result of 1 only shows kc's message; the register or deregister
		    	 // step below runs either way.
		    	 kc = new KeyClient("203.0.113.10", 8000, sn, szEmail, id,"AD", "YOUR_KEY_SERVER_SECRET", "MP");
		    	
		         // start connect to server 
		         if(kc.startConn() == 1)
		         {
		    		if (progressDlg != null)
		    		{
		    			if (progressDlg.isShowing())
		    				progressDlg.dismiss();
		    		}
		    		
		        	new AlertDialog.Builder(DeviceScan.this)
					.setMessage(kc.getMessage())
					.setPositiveButton(getString(R.string.STR_IDX_OK), null)
					.show();
		         }
		         
		         // Compared with ==, so only the exact string objects passed by the menu handlers
		         // match.
		         if (name == "Register")
		         {
		        	// A result of 1 is treated as failure and shows the server's message; any
		        	// other result stores the serial and the encoded licensed type.
		        	if (kc.Register() == 1)		            		              		            
		            {
		        		if (progressDlg != null)
			    		{
			    			if (progressDlg.isShowing())
			    				progressDlg.dismiss();
			    		}		        		
	            		new AlertDialog.Builder(DeviceScan.this)
						.setMessage(kc.getMessage())
						.setPositiveButton(getString(R.string.STR_IDX_OK), null)
						.show();
		            }
		            else
		            {
		            	if (progressDlg != null)
			    		{
			    			if (progressDlg.isShowing())
			    				progressDlg.dismiss();
			    		}
			        	
			        	// Stored encoded so onCreate's decLicenseType recovers 8226 on the next
			        	// start; written to disk by the commit in finally.
			        	editor.putString("SN", sn);
			        	editor.putInt("LicenseType",encLicenseType(8226)); 
			        	Global.m_LicensedType = 8226;		        	
			        	
			        	new AlertDialog.Builder(DeviceScan.this)
		    			.setMessage(getString(R.string.STR_IDX_REGISTERED))
		    			.setPositiveButton(getString(R.string.STR_IDX_OK), null)
		    			.show();   	        		
		            }
		         }
		         else if (name == "Deregister")
		         {
		        	// Same convention as Register: 1 shows the server's message, any other result
		        	// clears the stored serial and marks the app unlicensed.
		        	if (kc.unRegister() == 1)		            		                		            
		            {
		        		if (progressDlg != null)
			    		{
			    			if (progressDlg.isShowing())
			    				progressDlg.dismiss();
			    		}
		        		
	        			new AlertDialog.Builder(DeviceScan.this)
						.setMessage(kc.getMessage())
						.setPositiveButton(getString(R.string.STR_IDX_OK), null)
						.show();
		            }
		            else
		            {
		            	if (progressDlg != null)
			    		{
			    			if (progressDlg.isShowing())
			    				progressDlg.dismiss();
			    		}
			    					    			    			
		            	// An empty serial makes the Deregister menu entry report that there is
		            	// nothing to deregister.
		            	editor.putString("SN", "");
		            	editor.putInt("LicenseType",encLicenseType(5885));  
			        	Global.m_LicensedType = 5885;
		            	
		        		new AlertDialog.Builder(DeviceScan.this)
		    			.setMessage(getString(R.string.STR_IDX_DEREGISTER_SUCCESS))
		    			.setPositiveButton(getString(R.string.STR_IDX_OK), null)
		    			.show();	                    		                    	
		            }         
		         }		        		        
		    }
		    catch(Exception e)
		    {	    		
		    	if (progressDlg != null)
	    		{
	    			if (progressDlg.isShowing())
	    				progressDlg.dismiss();
	    		}        	
	    		
	    		new AlertDialog.Builder(DeviceScan.this)
				.setMessage(getString(R.string.STR_IDX_KEY) + " " + name + " "
							+ getString(R.string.STR_IDX_ERROR)+ " " + e)
				.setPositiveButton(getString(R.string.STR_IDX_OK), null)
				.show();
				Log.e("AWSENDER", "Key " + name + " Error " + e);	    		
		    }			
		    finally 
		    {
		    	// Runs on every path, so any values put above are saved even if a later step
		    	// threw.
		    	editor.commit();
		    	 
		    	if (kc != null)
		    		kc.close();
		    	
		    	if (progressDlg != null)
		    	{
		    		if (progressDlg.isShowing())
		    			progressDlg.dismiss();
		    	}
		    }
	}
    
    /**
     * Runs discovery on a new background thread so the UI stays responsive, then rebuilds the list
     * on the UI thread. The finally block always dismisses the given dialog and re-enables the
     * search button, and shows a "no receiver" dialog when the list is empty.
     */
    protected void SearchDeviceThread(ThreadGroup group, String name, ProgressDialog progressDlg) 
	{
		new Thread(group, name) 
		{
			public void run() 
			{
				try
				{
					Log.v("AWSENDER","DeviceScan:: SearchingDeviceThread start...");
					
					WPSClient wpsClient = null;
					try 
					{
						// A separate WPSClient is made per search rather than using
						// Global.wpsClient; if it cannot be created the thread ends, and the
						// finally block still runs.
						wpsClient = new WPSClient();					
					} 
					catch (WPSException e) 
					{
						Log.e("AWSENDER","DeviceScan:: ",e);
						return;
					}					
					
					try 
					{	
						// Cleared first so a failed discovery leaves an empty list instead of
						// stale receivers.
						vecDevAnnounce.clear();
						
						wpsClient.DeviceDiscover(vecDevAnnounce, 
												 false, 
												 false, 
												 (short)1047, 
												 (short)1050);
						
					} 
					catch (WPSException e) 
					{
						Log.e("AWSENDER","DeviceScan:: ",e);
					}
				
					WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	            
					wifiMgr.getDhcpInfo();        
	    			
	    			// Cleared in step with the refilled vecDevAnnounce so both stay parallel.
	    			items.clear();
	    			
					for(int i=0;i < vecDevAnnounce.size();i++) 
					{
						String szIP = vecDevAnnounce.get(i).IP_Address.getHostAddress();
						
						String szSSID = new String(vecDevAnnounce.get(i).Device_SSID_Name).trim();
						String appName = getString(R.string.app_name);
						// For app names containing "equiview", only devices whose SSID contains
						// "acerprojector" are kept; others are removed from vecDevAnnounce and i
						// is stepped back so the next entry is not skipped and both lists stay
						// aligned.
						if(appName.toLowerCase().contains("equiview") )
						{
							if (szSSID.toLowerCase().contains("acerprojector"))
							{
								Log.d("AWSENDER","DeviceScan:: " + szIP +" " + szSSID);
								items.add(String.format("%s (%s)",szIP,szSSID));
							}
							else
								vecDevAnnounce.remove(i--);
						}
						else
						{
						Log.d("AWSENDER","DeviceScan:: " + szIP +" " + szSSID);
						items.add(String.format("%s (%s)",szIP,szSSID));
					}
					}
	
					// Adapters may only be set on the UI thread, so the list is swapped there.
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							setListAdapter(new DeviceListAdapter(DeviceScan.this,items));
						}
					});
				}
				catch(Exception e)
				{
					Log.e("AWSENDER","DeviceScan:: ",e);
				}
				finally
				{	
					// Dismissed here so the dialog closes even when discovery or listing threw.
					if(progressDlg != null)
					{
						if(progressDlg.isShowing())
							progressDlg.dismiss();
					}					
					runOnUiThread(new Runnable() {
						
						public void run() {
							btnSearch.setEnabled(true);
						}
					});
					
					// An empty list, from no replies, a discovery error or filtering, leads to the
					// dialog offering Wi-Fi settings.
					if (items.size() == 0)
					{
						runOnUiThread(new Runnable() 
						{
							public void run() 
							{
								AlertDialog.Builder alert = new AlertDialog.Builder(DeviceScan.this);
				            	
				            	alert.setTitle(getString(R.string.STR_IDX_NO_RCV_FOUND));
				            	alert.setMessage(getString(R.string.STR_IDX_NO_COMPATIBLE_RCV));
				            	
				            	alert.setPositiveButton(getResources().getString(R.string.STR_IDX_YES), new DialogInterface.OnClickListener()
				                {
				         			@Override
				         			public void onClick(DialogInterface dialog, int which) 
				         			{
				         				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)); //Switch to wifi config screen directly
				         			}
				                });
				            	
				            	alert.setNegativeButton(getResources().getString(R.string.STR_IDX_NO), new DialogInterface.OnClickListener() 
				                {
				         			@Override
				         			public void onClick(DialogInterface dialog, int which) {}                    
				                });
				            	
				            	alert.show();	
							}
						});
					}												
				}
			}
		}.start();
	}	

	/**
	 * Passes the clicked position to Login as the index into vecDevAnnounce; this activity stays
	 * open, unlike the IP-launch path.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		Log.v("AWSENDER","DeviceScan:: onListItemClick()");
		
	    super.onListItemClick(l, v, position, id);
	    	    
	    Intent intent = new Intent();
        
    	Bundle bundle = new Bundle();
    	bundle.putInt("SelectDeviceIndex", position);
    	intent.putExtras(bundle);		            	        	
        
    	intent.setClass(DeviceScan.this, Login.class);			
    	startActivity(intent);
	}
	
	/**
	 * Rebuilt on every menu opening, so the Register or Deregister entry follows the current
	 * Global.m_LicensedType. Item ids 0 to 5 are the cases handled in onOptionsItemSelected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		Log.v("AWSENDER","DeviceScan:: onPrepareOptionMenu()");
				
	    menu.clear();
	    
	    menu.add(0, 0, 0, getString(R.string.STR_IDX_CONNECT_MANUALLY));
	    menu.add(0, 1, 1, getString(R.string.STR_IDX_ABOUT));
	    menu.add(0, 2, 2, getString(R.string.STR_IDX_SEND_PROB_LOG));
	    
	    String strAppName;
	    
	    strAppName = getString(R.string.app_name);
	    
	    // Register and Deregister are offered only when the app name matches none of these
	    // prefixes and does not contain "equiview".
	    if (!strAppName.toLowerCase().startsWith("tcl scrproj") &&
	    	!strAppName.toLowerCase().startsWith("tcl?\ufffd\u80fd\u4f20\ufffd?") && 
	    	!strAppName.toLowerCase().startsWith("tcl?\ufffd\u80fd?\ufffd\u5f71") &&
	    	
	    	!strAppName.toLowerCase().startsWith("sphone2tv") &&
	    	!strAppName.toLowerCase().contains("equiview")
	    	)
	    {
	    	// Only one of the two entries is added: Register (id 3) unless the type is 8226, else
	    	// Deregister (id 4).
	    	if (Global.m_LicensedType != 8226)
	    	    menu.add(0, 3, 3, getString(R.string.STR_IDX_REGISTER));
	    	else
	    	    menu.add(0, 4, 4, getString(R.string.STR_IDX_DEREGISTER));
	    }	    
	    
	    menu.add(0, 5, 5, getString(R.string.STR_IDX_EXIT));
	    
	    return  super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Log.v("AWSENDER","DeviceScan:: onOptionsItemSelected()");
		
		super.onOptionsItemSelected(item);	
		
		switch(item.getItemId()) 
		{			
			case 0:
			    Log.v("AWSENDER","DeviceScan:: Select input IP manually.");
			    
			    //Launch LoginActivity directly.
				Intent intent = new Intent();				
				Bundle bundle = new Bundle();
				// Index -1 tells Login no discovered receiver was chosen.
				bundle.putInt("SelectDeviceIndex", -1); //manual input.
				intent.putExtras(bundle);
				intent.setClass(DeviceScan.this, Login.class);
				startActivity(intent);
			    break;
			case 1: //about
				Log.v("AWSENDER","DeviceScan:: Select About.");				
				
				String mes;
				
				try
				{
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			
					String appName = getString(R.string.app_name);
					// The about text depends on the app name: names containing "equiview" get a
					// fixed text, others a text built from string resources with the version.
					if (appName.toLowerCase().contains("equiview") )
						mes =  "Version: "+pInfo.versionName +" @ 2012 Vendor Inc.\n All Rights reserved. Powered by ScreenCast.\nNo part of Vendor Viewer, including any copyrighted material or trademarks of Vendor or its affiliates, may be sold or distributed for resale.";
					else
					mes = String.format(getString(R.string.app_name) + " for Android\n" + getString(R.string.STR_IDX_ABOUT_VERSION) + ": %s\nCopyright (c) 2011 Sample corporation.\n" + 
								getString(R.string.STR_IDX_ABOUT_ALL_RHT_RES),pInfo.versionName);
				
					new AlertDialog.Builder(DeviceScan.this)
					.setTitle(getString(R.string.STR_IDX_ABOUT))
					.setMessage(mes)
					.setPositiveButton(getString(R.string.STR_IDX_OK), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							
						}
					})
					.show();					
				} 
				catch (PackageManager.NameNotFoundException e) 
				{
					Log.e("AWSENDER","DeviceScan:: ",e);
				}		
								
				break;
			case 2: //Log report
				Log.v("AWSENDER","DeviceScan:: Select Send Problem Log.");
				
				String sVersionName=null;
				String sModel=null;
				String sSDKVersion=null;
				String sBuildID=null;
				String sBrand=null;
				String sCPUAbi=null;
				String sManufacturer=null;
				// Fallback resolution values, used only if the display metrics below are not read.
				int nWidth=480;
				int nHeight=800;				
				
				try
				{
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					
					sVersionName = pInfo.versionName;					
					sModel = Build.MODEL;
					sSDKVersion = Build.VERSION.SDK;
					sBuildID = Build.ID;
					sBrand = Build.BRAND;
					// Reads the JVM's os.arch property, not a Build field.
					sCPUAbi = System.getProperty("os.arch");
					sManufacturer = Build.MANUFACTURER;
					
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					nWidth = dm.widthPixels;
					nHeight = dm.heightPixels;
				}
				catch(Exception e)
				{
					Log.e("AWSENDER","DeviceScan:: ",e);
					// If gathering device details fails, no report is sent.
					break;
				}
				
				try
				{					
					Log.v("AWSENDER","DeviceScan:: Select LogReport.");
					
					String strEmail = "problem-report@support.example";					
					String strEmail2CC = "";
					
					String strTitle = "AWSENDER Problem Report";		
					// The log is dumped to this file first and then attached to the mail, so
					// genLog must finish before sendMail.
					String strFilePath = "/sdcard/" + "AWSENDERLog.txt";
					
					String strContent = getString(R.string.STR_IDX_PLZ_NOTE_PROB) + "\n\n\n" +
										"===================" + "\n" +
										getString(R.string.app_name) +" Version: " + sVersionName + "\n" +
										"Model: " + sModel + " (" + sBrand + ")\n" +
										"OS Version: " + sSDKVersion + " (" + sBuildID + ")" + "\n" +
										"Manufacturer: " + sManufacturer + "\n" + 
										"CPU Arch: " + sCPUAbi + "\n" + 
										"Resolution: " + nWidth + "x" + nHeight;
					
					genLog("AWSENDER",strFilePath);  
					
					sendMail(strEmail,strEmail2CC,strTitle,strContent, strFilePath);
				}
				catch(Exception e)
				{
					Log.e("AWSENDER","DeviceScan:: ",e);
				}							
				break;
			case 3: //register
				Log.v("AWSENDER","DeviceScan:: Register");
				// Local EditText; it is read by the dialog's OK handler.
				EditText sn_text = new EditText(DeviceScan.this);
	            new AlertDialog.Builder(DeviceScan.this)
	            .setTitle(getString(R.string.STR_IDX_ENTER_REG_KEY))
	            .setView(sn_text)
	            .setPositiveButton(getString(R.string.STR_IDX_OK), new DialogInterface.OnClickListener()
	            {
				    public void onClick(DialogInterface dialog, int which)
				    {
				    	try
				    	{
				    		// The key is checked with verifyKey before any progress is shown; a
				    		// failed check only shows kc's message as a toast.
				    		KeyClient tempKc = new KeyClient(sn_text.getText().toString(), "AD", "YOUR_KEY_SERVER_SECRET", "MP");
	                		if(tempKc.verifyKey()){
	                			progDlg = ProgressDialog.show(DeviceScan.this, getString(R.string.STR_IDX_REGISTER), getString(R.string.STR_IDX_REGISTERING));
	                			// Posted to the UI thread, so RegisterThread runs there with the
	                			// progress dialog already shown.
	                			runOnUiThread(new Runnable() 
	                			{	
	                				public void run() 
	                				{
	                					RegisterThread(null, sn_text.getText().toString().toString(), "Register", progDlg);
	                				}
	                			});
	                		}
	                		else{
	                			Toast toast = Toast.makeText(getApplicationContext(), tempKc.getMessage(), Toast.LENGTH_LONG);
	                			toast.show();
	                		}
				                			
		        		}
		        		catch(Exception e)
	                	{
                			if (progDlg != null)
	         	            {
	         	            	if (progDlg.isShowing())
	         	            		progDlg.dismiss();           	
	         	            }  
                			Log.e("AWSENDER", "Register thread error " + e);
	                	}
				    }
	            })
	            .setNegativeButton(getResources().getString(R.string.STR_IDX_CANCEL), null)
	            .setNeutralButton(getString(R.string.STR_IDX_BUY_NOW), new DialogInterface.OnClickListener()
	            {

				    public void onClick(DialogInterface dialog, int which) {
				    	
                		Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.example/store_Android_Sender.html" ));
                		startActivity(goMarket);
                		    	
				    }
	            	
	            })
	            .show();
				break;
			case 4: //deregister
				Log.v("AWSENDER","DeviceScan:: Deregister");
				// Deregistration is offered only when a serial is stored; otherwise a message says
				// it cannot be done.
				if(mySharePreference.getString("SN", "").length()>0){
					new AlertDialog.Builder(DeviceScan.this)
					.setMessage(getString(R.string.STR_IDX_DEREGISTER_YOUR_KEY) + ":\n" + mySharePreference.getString("SN", "").toString())
					.setPositiveButton(getString(R.string.STR_IDX_OK), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							try
							{
								progDlg =  ProgressDialog.show(DeviceScan.this, getString(R.string.STR_IDX_DEREGISTER), getString(R.string.STR_IDX_DEREGISTERING));
								runOnUiThread(new Runnable() 
								{	
									public void run() 
									{
										RegisterThread(null, mySharePreference.getString("SN", "").toString(), "Deregister", progDlg);
									}
								});
							} 					
							catch(Exception e)
							{
								if (progDlg != null)
			     	            {
			     	            	if (progDlg.isShowing())
			     	            		progDlg.dismiss();           	
			     	            }  
								Log.e("AWSENDER", "Deregister thread error " + e);
							}						
						}					
					})
					.setNegativeButton(getResources().getString(R.string.STR_IDX_CANCEL), null)
					.setTitle("Deregister")
					.show();
				}
				else{
					new AlertDialog.Builder(DeviceScan.this)
					.setMessage(getString(R.string.STR_IDX_CANT_DEREGISTER))
					.setPositiveButton(getString(R.string.STR_IDX_OK), null)
					.setTitle(R.string.STR_IDX_DEREGISTER)
					.show();
				}
				break;
			case 5: //Exit
				Log.v("AWSENDER","DeviceScan:: Select exit. Quit Sender application.");
				
				// Releases the lock taken in onCreate before the activity finishes.
				wifiLock.release();
				finish();
				break;	
			}
		
		return true;
	}
	
    //To handle BACK Key.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	switch(keyCode) 
    	{
    		case KeyEvent.KEYCODE_BACK:     
    			Log.v("AWSENDER","DeviceScan:: onKeyDown() KEYCODE_BACK");
    			
    			// The back key stops the frame-buffer server if it is running, releases the Wi-Fi
    			// lock and finishes; super.onKeyDown still runs afterwards.
    			if (Tools.isFBServerRunning(DeviceScan.this))
    				WPSUtilJniWrapper.StopFBServer();    			

				wifiLock.release();  				   
				Log.i("AWSENDER","DeviceScan:: Quit Sender application.");
				
    	    	finish();    	    	
    			break;
    	}
    			
    	return super.onKeyDown(keyCode, event);	

    }
    
    //Dumps the log entries of the given tag into a file.
	public void genLog(String tag, String path) throws IOException, InterruptedException
	{
		String command;
		Process process;
		 Runtime runtime;
		 runtime = Runtime.getRuntime();		 
		 
		 // Starts a shell and writes commands to its stdin; for tag "AWSENDER" the line becomes
		 // "logcat -d -s AWSENDER:* > path", so only that tag's entries are dumped and logcat
		 // exits.
		 process = runtime.exec("sh");
		 
		 DataOutputStream os = new DataOutputStream(process.getOutputStream()); 
		 command = "logcat -d";    //Dump log cat.
		 command += " -s " + tag + ":*" + " > " + path + " " + "\n";
		 os.writeBytes(command); 
		 // Sends exit so the shell ends and waitFor below returns.
		 os.writeBytes("exit\n");

		 os.flush(); 
		 os.close();		 
		 // Blocks the caller until the dump is written, which the attachment step depends on.
		 process.waitFor();
		 process.destroy();
	}
	
	public void sendMail(String receiver,String cc, String title, String body, String filePath)
	{
	 Intent mEmailIntent = new Intent(Intent.ACTION_SEND);
        mEmailIntent.setType("text/plain");
        String[] strEmailReceiver = {receiver};
        // The CC array always has one element, even when cc is empty.
        String[] strCC = {cc};
        mEmailIntent.putExtra(Intent.EXTRA_EMAIL, strEmailReceiver);
        mEmailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        mEmailIntent.putExtra(Intent.EXTRA_TEXT, body);
        mEmailIntent.putExtra(Intent.EXTRA_CC,strCC);
        mEmailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));

        // The chooser is shown even when only one app can handle the intent.
        startActivity(Intent.createChooser(mEmailIntent, "mail"));
        
        Toast.makeText(getApplicationContext(), getString(R.string.STR_IDX_START_GMAIL),
				Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Only calls the superclass; the Wi-Fi lock is released on the Exit and back-key paths.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}
 }

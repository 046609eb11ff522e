/*
 * Reads device and mobile-network details from the Android telephony and connectivity services and
 * caches them as strings in one shared instance. The IMEI, operator name, numeric operator code,
 * GSM cell ID and LAC are read only once, when getInstance first builds the object. The APN and
 * radio type are read only in refreshNetwork, so they stay empty until it is called.
 * stopTelephonyService clears the shared reference so the next getInstance builds a fresh
 * snapshot, while objects already obtained keep their old values.
 */
package hu.jalrorio.android.szelessav.telephony;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

public class NSNTelephonyService {

	private TelephonyManager telephonyManager;
	private ConnectivityManager connectivityManager;
 	private static NSNTelephonyService instance = null;

 	/**
 	 * Empty-string defaults cover fields that a given path never sets, such as the cell data when
 	 * no GSM location is available.
 	 */
 	private String imei = "";
	private String operatorName = "";
	private String operatorID = "";
	private String operatorAPN = "";
	private String cellID = "";
	private String lac = "";
	private String networkType = "";
 	
	private NSNTelephonyService(Context aContext) {
    	this.telephonyManager = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
    	this.connectivityManager = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	// immobile data 
    	imei = telephonyManager.getDeviceId();
    	operatorName = telephonyManager.getNetworkOperatorName();	
    	operatorID = telephonyManager.getNetworkOperator();	
    	
    	CellLocation cellLocation = telephonyManager.getCellLocation();
    	GsmCellLocation gsmCellLocation = cellLocation instanceof GsmCellLocation ? (GsmCellLocation)cellLocation : null;
    	// Without a GSM location (none, or a CDMA one), cellID and lac stay empty strings.
    	if(gsmCellLocation != null) {
	    	int tmpCellID = gsmCellLocation.getCid();
			// Keeps the low 16 bits of larger cell IDs, e.g. 27440068 (0x1A2B3C4) becomes 46020
			// (0xB3C4); negative values such as -1 pass unchanged.
			if (tmpCellID >= 65536) {
				tmpCellID &= 0xFFFF; 
			}
	    	cellID = String.valueOf(tmpCellID);
	    	// The LAC is stored as reported, without the masking applied to the cell ID.
	    	lac = String.valueOf(gsmCellLocation.getLac());    	
    	}
	}

    /**
     * aContext is used only when no instance exists; later calls return the cached object and
     * ignore it.
     */
    public static NSNTelephonyService getInstance(Context aContext) {
    	if(instance == null) {
    		instance = new NSNTelephonyService(aContext);
    	}
    	return instance;
    }
	       
    public void stopTelephonyService() {
		instance = null;
    }
    
    public void refreshNetwork() {    	
    	NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	// The APN comes from the mobile network's extra info only while mobile data is both
    	// available and connected; otherwise, or when that info is null, it is the empty string.
    	if(networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
    		//mobile data active
    		operatorAPN = networkInfo.getExtraInfo();
    		if(operatorAPN == null) {
    			operatorAPN = "";
    		}
    	} else {
    		//no mobile data
    		operatorAPN = "";
    	}
    	
    	//network data
   		int networkType = telephonyManager.getNetworkType();
    	// The local variable shadows the field, hence the use of this.networkType below. Each
    	// listed platform code maps to its constant's name. Any other code gets lowercase
    	// "unknown", which is distinct from the "NETWORK_TYPE_UNKNOWN" that the platform reports
    	// itself.
    	switch(networkType) {
		case TelephonyManager.NETWORK_TYPE_CDMA:
			this.networkType = "NETWORK_TYPE_CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			this.networkType = "NETWORK_TYPE_EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			this.networkType = "NETWORK_TYPE_EVDO_0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			this.networkType = "NETWORK_TYPE_EVDO_A";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			this.networkType = "NETWORK_TYPE_GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			this.networkType = "NETWORK_TYPE_HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			this.networkType = "NETWORK_TYPE_HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			this.networkType = "NETWORK_TYPE_HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			this.networkType = "NETWORK_TYPE_UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			this.networkType = "NETWORK_TYPE_1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			this.networkType = "NETWORK_TYPE_UNKNOWN";
			break;
		default:
			this.networkType = "unknown";
		}
    }

	public String getImei() {
		return imei;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public String getOperatorID() {
		return operatorID;
	}

	public String getOperatorAPN() {
		return operatorAPN;
	}

	public String getCellID() {
		return cellID;
	}

	public String getLac() {
		return lac;
	}

	public String getNetworkType() {
		return networkType;
	}
}

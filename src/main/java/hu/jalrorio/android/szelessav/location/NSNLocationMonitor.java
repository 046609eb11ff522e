/*
 * Registers for GPS and network location updates and keeps the most recent fix, preferring GPS. A
 * GPS fix always replaces the stored one and sets GPSAvailable, after which network fixes are
 * ignored until getLastLocation clears the flag. Call startLocationMonitoring with a Context
 * first. Setup failures reach the NSNLocationMonitorListener as message strings, and
 * stopLocationMonitoring unregisters and drops the stored fix.
 */
package hu.jalrorio.android.szelessav.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import hu.jalrorio.android.szelessav.R;

public class NSNLocationMonitor implements LocationListener {
	private LocationManager locationManager = null;
	private Location lastLocation = null;
	private NSNLocationMonitorListener nsnLocationMonitorListener = null;
	private boolean GPSAvailable = false;

	public NSNLocationMonitor(NSNLocationMonitorListener aNSNLocationMonitorListener) {
		nsnLocationMonitorListener = aNSNLocationMonitorListener;
		GPSAvailable = false;
	}
	
	
	public void stopLocationMonitoring() {
		if (locationManager != null) {
			try {
				locationManager.removeUpdates(this);
			} catch (Exception e) {
			}
		}
		// After a stop, getLastLocation returns null until a new fix arrives; GPSAvailable keeps
		// its value.
		lastLocation = null;
	}

	
	public void startLocationMonitoring(Context aContext) {
        try {
        	GPSAvailable = false;
        	locationManager = (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);
        	if (locationManager != null) {
	            android.util.Log.d("MobSecLocation","Registering listener class to location service.");
			    Looper looper = Looper.getMainLooper();
	            // A minimum time and distance of 0 asks for every update, delivered on the main
	            // thread's looper whichever thread calls this.
	            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,this,looper);
			    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0,this,looper);
	        } else {
	        	nsnLocationMonitorListener.locationErrorOccured(aContext.getResources().getString(R.string.error_failedtosetuplocation));
	        }
        } catch(Exception e) {
        	// Covers a failure in either registration; if GPS registered and the network request
        	// then throws, GPS updates stay registered.
        	nsnLocationMonitorListener.locationErrorOccured(aContext.getResources().getString(R.string.error_failedtostartlocation) + e.getMessage());
        }
	}

	
	public Location getLastLocation() {
		// Reading clears the GPS flag, so a network fix may replace the returned one until the
		// next GPS fix arrives.
		GPSAvailable = false;
		return lastLocation;
	}
	
	
	/*
	 * Location listener functions
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
				lastLocation = location;
				GPSAvailable = true;
			} else if(location.getProvider().equals(LocationManager.NETWORK_PROVIDER) && !GPSAvailable) {
				lastLocation = location;
			}
		}
	}
	

	@Override
	public void onProviderDisabled(String provider) {
	}


	@Override
	public void onProviderEnabled(String provider) {
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	
	/*
	 * Listener interface
	 */
	public interface NSNLocationMonitorListener {
		public void locationErrorOccured(String aErrorMsg);
	}
}

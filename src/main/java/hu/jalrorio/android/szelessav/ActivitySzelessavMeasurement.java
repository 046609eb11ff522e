/*
 * Runs a sequence of network speed measurements and shows the results against the expected speeds
 * of the selected operator package. onCreate starts a ping. Each completion callback then starts
 * the next stage: a probe download, a sized download, a probe upload, and a sized upload. Results
 * are stored in static NSNPreferences fields, compared with the package's expected speeds, and
 * sent to the results server in one query string. The enableMeasurement flag, set in onStart and
 * cleared in onStop, makes the callbacks ignore results while the screen is stopped, except
 * replies to the result upload.
 */
package hu.jalrorio.android.szelessav;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import hu.jalrorio.android.szelessav.data.NSNPreferences;
import hu.jalrorio.android.szelessav.location.NSNLocationMonitor;
import hu.jalrorio.android.szelessav.network.NSNMeasurementManager;
import hu.jalrorio.android.szelessav.network.NSNNetworkManager;
import hu.jalrorio.android.szelessav.telephony.NSNTelephonyService;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;

import org.json.JSONArray;

/**
 * The three listener interfaces are the channels through which the measurement manager, the
 * network manager and the location monitor report back. Each measurement callback starts the next
 * request, so the order of stages is defined by the callbacks rather than by any single method.
 */
public class ActivitySzelessavMeasurement extends Activity
	implements NSNMeasurementManager.NSNMeasurementListener, NSNNetworkManager.NSNHttpConnectListener, NSNLocationMonitor.NSNLocationMonitorListener {
	
	/**
	 * File names appended to the speedtest base address. SMALL_IMAGE is always the probe download;
	 * any of the three can be chosen for the main download.
	 */
	private final String SMALL_IMAGE = "random350x350.jpg";
	private final String MEDIUM_IMAGE = "random500x500.jpg";
	private final String LARGE_IMAGE = "random750x750.jpg";
	
	/**
	 * Values passed as the upload size argument. SMALL_UPLOAD is always used for the probe upload;
	 * any of the three can be chosen for the main upload.
	 */
	private final int SMALL_UPLOAD = 115074;
	private final int MEDIUM_UPLOAD = 237074;
	private final int LARGE_UPLOAD = 524288;
	
	/**
	 * Container whose progress bars are removed from the layout (not only hidden) as each stage
	 * finishes, and reinserted when a new measurement is started.
	 */
	private LinearLayout layoutMeasurement;
	
	// nsn measurement manager
	private NSNMeasurementManager nsnMeasurementManager;
	
	/**
	 * Started in onCreate and onRestart and stopped in onStop. uploadResult reads its last known
	 * location, if there is one.
	 */
	private NSNLocationMonitor nsnLocationMonitor;
	
	// measurement results
	private TextView textViewIPPackage;
	/**
	 * The ping bar starts visible. The download and upload bars stay hidden until their stage
	 * begins.
	 */
	private ProgressBar progressBarPing;
	private TextView textViewPing;
	private TextView textViewDownloadSpeedHead;
	private ProgressBar progressBarDownload;
	private TextView textViewDownloadSpeed;
	private TextView textViewUploadSpeedHead;
	private ProgressBar progressBarUpload;
	private TextView textViewUploadSpeed;
	private TextView textViewFinalResult;
	private ImageView imageViewDone;	
	private ImageView imgBtnRestartMeasurement;	
	
	// dialog to disable the screen while we upload the data to the server
	private ProgressDialog dialogUploadMeasurements;
	
	// the selected operator package
	private String selectedOperatorPackage;
	
	// the current ip address
	private String currentIP;	
	
	// to be able to control the measurement
	private boolean enableMeasurement = true;

	// telephony manager and signal strength listener
    private TelephonyManager telephonyManager;
    private MyPhoneStateListener myPhoneStateListener;
    /**
     * Stays -1 until the first signal-strength callback arrives. It is sent to the server
     * unchanged, so -1 means no reading was received.
     */
    private int rssi = -1;
	
	/**
	 * The views must be looked up before initViewsToStart runs, because it dereferences every one
	 * of them. The ping request is issued last and drives the whole measurement chain through the
	 * listener callbacks.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.measurement);
        
        // Set before any request is made so the first callbacks are not dropped. onStart sets it
        // again right after onCreate.
        enableMeasurement = true;
        
        // create the measurement manager       
        nsnMeasurementManager = new NSNMeasurementManager();
        
        // create and start the location listener
        nsnLocationMonitor = new NSNLocationMonitor(this);
        // Monitoring starts at creation so that a location fix may be available by the time
        // uploadResult builds its query.
        nsnLocationMonitor.startLocationMonitoring(this);
        
        // measurement layout
		layoutMeasurement = (LinearLayout)findViewById(R.id.layoutMeasurement);
		
		// get the selected operator pack name
		selectedOperatorPackage = NSNPreferences.optPackageNames.get(NSNPreferences.SelectedOperatorPackage);		
		
		// get the current ip address
		currentIP = getLocalIpAddress();
		
		// get the measurement results view
		textViewIPPackage = (TextView)findViewById(R.id.textViewPackageIP);	    
	    progressBarPing = (ProgressBar)findViewById(R.id.progressBarPing);
	    textViewPing = (TextView)findViewById(R.id.textViewPing);
	    textViewDownloadSpeedHead = (TextView)findViewById(R.id.textViewDownloadSpeedHead);
	    progressBarDownload = (ProgressBar)findViewById(R.id.progressBarDownload);
	    textViewDownloadSpeed = (TextView)findViewById(R.id.textViewDownloadSpeed);
	    textViewUploadSpeedHead = (TextView)findViewById(R.id.textViewUploadSpeedHead);
	    progressBarUpload = (ProgressBar)findViewById(R.id.progressBarUpload);
	    textViewUploadSpeed = (TextView)findViewById(R.id.textViewUploadSpeed);
	    textViewFinalResult = (TextView)findViewById(R.id.textViewFinalResult);	    
	    imageViewDone = (ImageView)findViewById(R.id.imageViewDone);
		
	    // measure again button
		imgBtnRestartMeasurement = (ImageView)findViewById(R.id.imageButtonNewMeasurement);
		// Pressing the restart button swaps between pressed and normal images by hand. A release
		// counts as a click only when it lands inside the button.
		imgBtnRestartMeasurement.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
			      switch (event.getAction()) { 
			         // Returning true for ACTION_DOWN claims the gesture, which is what lets the
			         // matching ACTION_UP reach this listener.
			         case MotionEvent.ACTION_DOWN: {
			        	 imgBtnRestartMeasurement.setImageResource(R.drawable.new_metering_button_2);
			         }
			         return true; 
			            
			         case MotionEvent.ACTION_UP: {
			        	 imgBtnRestartMeasurement.setImageResource(R.drawable.new_metering_button_1);
			        	 // Releasing outside the view's bounds only restores the image. The button
			        	 // becomes visible only after the upload response, when all three progress
			        	 // bars have already been removed. Inserting them in ascending index order
			        	 // (3, 6, 9) means each index already counts the bars put back before it.
			        	 if(event.getX() > 0 && event.getX() < imgBtnRestartMeasurement.getWidth() &&
			                event.getY() > 0 && event.getY() < imgBtnRestartMeasurement.getHeight()) {
			        		// new measurement
			        		// reset measurement layout	
			        		layoutMeasurement.addView(progressBarPing, 3);
			        		layoutMeasurement.addView(progressBarDownload, 6);
			        		layoutMeasurement.addView(progressBarUpload, 9);
			        		// This resets the view visibilities and then requests a new session
			        		// hash. The ping does not start here; responseArrived starts it when
			        		// the hash reply arrives.
			        		initViewsToStart();
			        		showMessage(getResources().getString(R.string.txt_startnewmeasurement));
			        		
			        		// execute new measurement request
			        		NSNNetworkManager.getInstance().executeHttpRequest(
			        				"http://results.example/measure_mobile.nof?" +
			    					"imei=" +        					
			    					NSNTelephonyService.getInstance(ActivitySzelessavMeasurement.this).getImei() +
			    					"&apn=" +
			    					URLEncoder.encode(NSNTelephonyService.getInstance(ActivitySzelessavMeasurement.this).getOperatorAPN()) + 
			    					"&operatorid=" +
			    					NSNTelephonyService.getInstance(ActivitySzelessavMeasurement.this).getOperatorID(),
			    					NSNNetworkManager.EMessage_GetHash,
			    					ActivitySzelessavMeasurement.this );
			        	 }
			         } 
			         return true;
			         	         
			         // Cancelled or outside touches only restore the normal image and never start
			         // a measurement.
			         case MotionEvent.ACTION_CANCEL: {
			        	 imgBtnRestartMeasurement.setImageResource(R.drawable.new_metering_button_1);
			         }
			         return true;
			         
			         case MotionEvent.ACTION_OUTSIDE: {
			        	 imgBtnRestartMeasurement.setImageResource(R.drawable.new_metering_button_1);	        	 
			         }
			         return true;
			         
			         // Returning false leaves other actions, such as ACTION_MOVE, unhandled by
			         // this listener.
			         default: {
			        	 return false;
			         }
			      }
			}});
		// The button stays hidden until responseArrived handles the result upload reply.
		imgBtnRestartMeasurement.setVisibility(View.INVISIBLE);

		// exit button
		final ImageView imgBtnExit = (ImageView)findViewById(R.id.imageButtonExitFromMeasurement);
		// Uses the same pressed-image pattern as the restart button. finish is called only when
		// the release lands inside the button's bounds.
		imgBtnExit.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
			      switch (event.getAction()) { 
			         case MotionEvent.ACTION_DOWN: {
			        	 imgBtnExit.setImageResource(R.drawable.quit_button_2);
			         }
			         return true; 
			            

			         case MotionEvent.ACTION_UP: {
			        	 imgBtnExit.setImageResource(R.drawable.quit_button_1);
			        	 if(event.getX() > 0 && event.getX() < imgBtnExit.getWidth() &&
			                event.getY() > 0 && event.getY() < imgBtnExit.getHeight()) {
			                 finish();
			        	 }
			         } 
			         return true;
			         	         
			         case MotionEvent.ACTION_CANCEL: {
			        	 imgBtnExit.setImageResource(R.drawable.quit_button_1);
			         }
			         return true;
			         
			         case MotionEvent.ACTION_OUTSIDE: {
			        	 imgBtnExit.setImageResource(R.drawable.quit_button_1);	        	 
			         }
			         return true;
			         
			         default: {
			        	 return false;
			         }
			      }
			}});
		
		// set the views of the result page to start condition
		initViewsToStart();
		
		// get the signal strength listener and the telephony manager
		try {
			// A failure here only shows a toast. The measurement still runs, and rssi stays at -1
			// in the uploaded query.
			myPhoneStateListener = new MyPhoneStateListener();
			telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);     
			telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
		catch (Exception e) {
			showMessage(getResources().getString(R.string.error_signalstrengthlistenfailed) + e.getMessage());
		}
		
		// show start message
		showMessage(getResources().getString(R.string.txt_startmeasurement));
		
		// execute ping measurement
		nsnMeasurementManager.executePingMeasurement(
				"http://mirror.example/speedtest/latency.txt", 
				10, 
				this);
	}
	
	/**
	 * Registers again the signal listener and location monitoring that onStop removed, after
	 * refreshing the telephony service's network data.
	 */
	protected void onRestart() {
		super.onRestart();
		// listen again to what onStop stopped
		NSNTelephonyService.getInstance(this).refreshNetwork();
		try {
			telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
		catch (Exception e) {
			showMessage(getResources().getString(R.string.error_signalstrengthlistenfailed) + e.getMessage());
		}
		nsnLocationMonitor.startLocationMonitoring(this);
	}
	
	/**
	 * Runs after onCreate and after every onRestart. It re-enables both the local flag and the
	 * manager, so new results are handled again.
	 */
	protected void onStart() { 
		super.onStart();
		enableMeasurement = true;
		nsnMeasurementManager.setEnabled(true);
	}
	
	/**
	 * From this point on, measurement callbacks are ignored. Only replies with
	 * EMessage_UploadMeasurement are still processed, so that the upload dialog can be closed.
	 */
	protected void onStop() { 
		super.onStop();	
		try {
			// Any exception is swallowed so that the rest of onStop still runs.
			telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		catch (Exception e) {
			// do nothing
		}
		
		// stop measurement
		enableMeasurement = false;
		nsnMeasurementManager.setEnabled(false);
		// stop telephony service
        NSNTelephonyService.getInstance(this).stopTelephonyService();
        // stop location listening
        if(nsnLocationMonitor != null)
        	nsnLocationMonitor.stopLocationMonitoring();

	}
	
	/**
	 * Dismisses the upload dialog if one was ever created, so it does not outlive the activity.
	 */
	protected void onDestroy() {
		super.onDestroy();
		// a result still uploading takes its dialog with the screen
		if(dialogUploadMeasurements != null)
			dialogUploadMeasurements.dismiss();
	}
	
	/**
	 * Brings the result page back to its initial state. It is used on first creation and before
	 * each restarted measurement.
	 */
	private void initViewsToStart() {
		// Shows the package name and the local address on two lines. Both are read once in
		// onCreate.
		textViewIPPackage.setText(selectedOperatorPackage + "\n" + currentIP);		
	    textViewPing.setVisibility(View.INVISIBLE);
	    // Only the ping progress bar is shown at the start. The later bars are made visible by the
	    // callback that starts their stage.
	    progressBarPing.setVisibility(View.VISIBLE);
	    textViewDownloadSpeedHead.setVisibility(View.INVISIBLE);
	    progressBarDownload.setVisibility(View.INVISIBLE);
	    textViewDownloadSpeed.setVisibility(View.INVISIBLE);
	    textViewUploadSpeedHead.setVisibility(View.INVISIBLE);
	    progressBarUpload.setVisibility(View.INVISIBLE);
	    textViewUploadSpeed.setVisibility(View.INVISIBLE);
	    textViewFinalResult.setVisibility(View.INVISIBLE);	    
	    imageViewDone.setVisibility(View.INVISIBLE);	
        imgBtnRestartMeasurement.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * ping measure finished
	 * @param aAverageTime
	 */
	public void pingMeasurementCompleted(final long aAverageTime, final long[] aLatencies) {
		// Results that arrive while stopped are dropped, so the chain ends there until a restart.
		if(enableMeasurement)
			runOnUiThread(new Runnable() {
				public void run() {
					// remove ping progressbar
					layoutMeasurement.removeView(progressBarPing);
					// set ping result
					textViewPing.setVisibility(View.VISIBLE);
				    textViewPing.setText(aAverageTime + "");
					// The average and the per-sample latencies are stored in shared static fields.
					// uploadResult reads them later.
					NSNPreferences.MeasuredPing = aAverageTime;
					
					// Each element becomes a numbered latency parameter in the uploaded query.
					NSNPreferences.MeasuredPingList = aLatencies;
					
					// after ping, measure download (non-parallel connection)
					// show the progressbar next to the download label
				    textViewDownloadSpeedHead.setVisibility(View.VISIBLE);
				    // The probe download always uses the small file and one connection. Its speed
				    // decides which file the real download uses.
				    progressBarDownload.setVisibility(View.VISIBLE);
				    // execute download measurement
					// first is the short file
					// parallel connection = 1, first download is not parallel
				    nsnMeasurementManager.executeDownloadMeasurement(
									        "http://mirror.example/speedtest/" + SMALL_IMAGE,  
									        1,
									        NSNMeasurementManager.EMessage_TestDownload,
									        ActivitySzelessavMeasurement.this);
				}});			
	}
		
	/**
	 * download measure finished
	 * @param aSpeed
	 */
	public void downloadMeasurementCompleted(final double aSpeed, int aMessageID) {
		// Downloads run in two stages, told apart by message ID. The TestDownload result picks the
		// file size, and the Download result is the one stored and displayed.
		if(enableMeasurement) {
			if(aMessageID == NSNMeasurementManager.EMessage_TestDownload) {
				runOnUiThread(new Runnable() {
					public void run() {
						// check the speed, we choose the long file
						String fileToDownload;
						// For example, a probe speed of 2.5 fails the 3.6 threshold but meets 1.8,
						// so MEDIUM_IMAGE is downloaded over 2 connections.
						if(aSpeed >= 3.6)
							fileToDownload = LARGE_IMAGE;
						else {
							if(aSpeed >= 1.8)
								fileToDownload = MEDIUM_IMAGE;
							else
								fileToDownload = SMALL_IMAGE;
						}
						// execute download measurement
						// first parallel connection = 2
						nsnMeasurementManager.executeDownloadMeasurement(
												"http://mirror.example/speedtest/" + fileToDownload,
												2,
												NSNMeasurementManager.EMessage_Download,
												ActivitySzelessavMeasurement.this);
				}});
			}
			else if(aMessageID == NSNMeasurementManager.EMessage_Download) {
				// Final download result: its bar is removed, the value is shown and stored, and
				// the probe upload starts.
				runOnUiThread(new Runnable() {
					public void run() {
						// remove download progressbar
						layoutMeasurement.removeView(progressBarDownload);
						// set download result
					    textViewDownloadSpeed.setVisibility(View.VISIBLE);
					    textViewDownloadSpeed.setText(aSpeed + "");
					    // Stored so that showStatistics and uploadResult can read it after the
					    // upload stages finish.
					    NSNPreferences.MeasuredDownloadSpeed = aSpeed;
						
						// after download, measure upload (non-parallel connection)
					    // show the progressbar next to the upload label
						textViewUploadSpeedHead.setVisibility(View.VISIBLE);
					    // The probe upload always sends SMALL_UPLOAD over one connection. Its
					    // speed selects the size for the real upload.
					    progressBarUpload.setVisibility(View.VISIBLE);
					    // execute upload measurement
						// first is the short file
					    // parllel connection = 1, first upload is not parallel
					    nsnMeasurementManager.executeUploadMeasurement(
					    						"http://mirror.example/upload.nof", 
					    						1,
					    						SMALL_UPLOAD,
					    						NSNMeasurementManager.EMessage_TestUpload,
					    						ActivitySzelessavMeasurement.this);

				}});			
			}
		}
}
	
	/**
	 * upload measure finished
	 * @param aSpeed
	 */
	public void uploadMeasurementCompleted(final double aSpeed, int aMessageID) {
		// Uploads mirror the two download stages. TestUpload chooses the size, and Upload is the
		// final figure.
		if(enableMeasurement) {
			if(aMessageID == NSNMeasurementManager.EMessage_TestUpload) {
				runOnUiThread(new Runnable() {
					public void run() {
						// check the speed, we choose the upload size
						int fileSizeToUpload;
						// For example, a probe speed of 0.7 fails 1.0 but meets 0.5, so
						// MEDIUM_UPLOAD is sent over 2 connections.
						if(aSpeed >= 1.0)
							fileSizeToUpload = LARGE_UPLOAD;
						else {
							if(aSpeed >= 0.5)
								fileSizeToUpload = MEDIUM_UPLOAD;
							else
								fileSizeToUpload = SMALL_UPLOAD;
						}
						
						// execute upload measurement
						// parallel connection = 2
						nsnMeasurementManager.executeUploadMeasurement(
												"http://mirror.example/upload.nof",
												2,
												fileSizeToUpload,
												NSNMeasurementManager.EMessage_Upload,
												ActivitySzelessavMeasurement.this);
				}});			
			}
			else if(aMessageID == NSNMeasurementManager.EMessage_Upload) {
				// The final upload ends the chain: display, statistics, then sending the results.
				runOnUiThread(new Runnable() {
					public void run() {
						// remove upload progressbar
						layoutMeasurement.removeView(progressBarUpload);
						// set upload result
					    textViewUploadSpeed.setVisibility(View.VISIBLE);
					    textViewUploadSpeed.setText(aSpeed + "");
					    // Must be stored before showStatistics runs, because it reads
					    // MeasuredUploadSpeed from NSNPreferences and not from aSpeed.
					    NSNPreferences.MeasuredUploadSpeed = aSpeed;
					    
					    // show statistics
					    showStatistics();
					    
						// after upload, send the results to the server
					    uploadResult();
				}});			
			}
		}
	}
	
	/**
	 * measure error occured
	 * @param aMessage
	 */
	public void measurementErrorOccured(final String aMessage){
		// if measurement is active then show the message
		if(enableMeasurement)
			runOnUiThread(new Runnable() {
				public void run(){ showMessage(aMessage); }
		});	
	}
	
	/**
	 * Replaces the raw speed texts with expected, measured and percentage lines, then adds an
	 * overall percentage. It reads the speeds from NSNPreferences.
	 */
	private void showStatistics() {
		// calculate the percentage for download
		double expectedDownloadSpeed = NSNPreferences.optPackages.get(NSNPreferences.SelectedOperatorPackage).getDownloadSpeed();
		// Multiplying by 10000 before rounding keeps two decimals in the percentage. For example,
		// measured 3.3333 against expected 10 gives 3333.3, which rounds to 3333, which becomes
		// 33.33 %.
		long downloadRateTmp = Math.round(NSNPreferences.MeasuredDownloadSpeed / expectedDownloadSpeed  * 10000);
		double downloadRate =  downloadRateTmp / 100.0;
		
		StringBuilder downloadResult = new StringBuilder();
		downloadResult.append(getResources().getString(R.string.lbl_expected));
		downloadResult.append(" ");		
		downloadResult.append(expectedDownloadSpeed);
		downloadResult.append(" ");		
		downloadResult.append(getResources().getString(R.string.lbl_measured));
		downloadResult.append(" ");		
		downloadResult.append(NSNPreferences.MeasuredDownloadSpeed);
		downloadResult.append(" ");
		downloadResult.append(getResources().getString(R.string.lbl_rate));
		downloadResult.append(" ");		
		downloadResult.append(downloadRate);
		downloadResult.append(" %");
		
		textViewDownloadSpeed.setText(downloadResult.toString());
		
		// calculate the percentage for upload
		double expectedUploadSpeed = NSNPreferences.optPackages.get(NSNPreferences.SelectedOperatorPackage).getUploadSpeed();
		// Same two-decimal rounding as for download. For example, measured 0.5 against expected
		// 1.0 gives 5000, which becomes 50.0 %.
		long uploadRateTmp = Math.round(NSNPreferences.MeasuredUploadSpeed / expectedUploadSpeed  * 10000);
		double uploadRate =  uploadRateTmp / 100.0;
		
		StringBuilder uploadResult = new StringBuilder();
		uploadResult.append(getResources().getString(R.string.lbl_expected));
		uploadResult.append(" ");
		uploadResult.append(expectedUploadSpeed);
		uploadResult.append(" ");		
		uploadResult.append(getResources().getString(R.string.lbl_measured));
		uploadResult.append(" ");
		uploadResult.append(NSNPreferences.MeasuredUploadSpeed);
		uploadResult.append(" ");
		uploadResult.append(getResources().getString(R.string.lbl_rate));
		uploadResult.append(" ");		
		uploadResult.append(uploadRate);
		uploadResult.append(" %");
		
		// The overall rate below averages the two rounded values. For example, 7500 and 5000 give
		// 12500 / 100 / 2 = 62.5 %.
		textViewUploadSpeed.setText(uploadResult.toString());
		
		// final result
		double finalCalcRate = (downloadRateTmp + uploadRateTmp) / 100.0 / 2.0;
		
		StringBuilder finalResult = new StringBuilder();
		finalResult.append(getResources().getString(R.string.lbl_sumrate));
		finalResult.append(" ");
		finalResult.append(finalCalcRate);
		finalResult.append(" %");
		
		textViewFinalResult.setText(finalResult.toString());
		textViewFinalResult.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Builds one GET request with every stored result, then blocks the screen with a dialog until
	 * responseArrived or errorOccured handles EMessage_UploadMeasurement.
	 */
	private void uploadResult() {
		// add basic info to the message
		StringBuilder sb = new StringBuilder();
		sb.append("http://results.example/measure_mobile.nof");

		sb.append("?");
		sb.append("hash=");
		// SESSION_HASH is the value stored by the EMessage_GetHash reply in responseArrived.
		sb.append(NSNPreferences.SESSION_HASH);

		sb.append("&");
		sb.append("latency=");
		// Values are URL-encoded so that characters such as dots, minus signs or spaces cannot
		// break the query string.
		sb.append(URLEncoder.encode(String.valueOf(NSNPreferences.MeasuredPing)));	
		sb.append("&");
		sb.append("down_speed=");
		sb.append(URLEncoder.encode(String.valueOf(NSNPreferences.MeasuredDownloadSpeed)));
		sb.append("&");
		sb.append("up_speed=");
		sb.append(URLEncoder.encode(String.valueOf(NSNPreferences.MeasuredUploadSpeed)));
		sb.append("&");
		sb.append("opid=");
		sb.append(URLEncoder.encode(NSNTelephonyService.getInstance(this).getOperatorAPN()));
		sb.append("&");
		sb.append("szolgid=");
		sb.append(URLEncoder.encode(NSNPreferences.optPackages.get(NSNPreferences.SelectedOperatorPackage).getPackageID())); 										
		sb.append("&");
		sb.append("cellid="); 
		sb.append(URLEncoder.encode(NSNTelephonyService.getInstance(this).getCellID())); 											   										
		sb.append("&"); 
		sb.append("lac=");
		sb.append(URLEncoder.encode(NSNTelephonyService.getInstance(this).getLac()));
		sb.append("&");
		sb.append("networktype=");
		sb.append(URLEncoder.encode(NSNTelephonyService.getInstance(this).getNetworkType()));
		
		// add the signal strength
		sb.append("&");
		// rssi is an int and is appended without encoding. It is -1 if no signal reading arrived.
		sb.append("rssi=");
		sb.append(rssi);
		
		// add ping details
		for(int i = 0; i < NSNPreferences.MeasuredPingList.length; i++) {
			// One parameter per stored sample, numbered from 1. For example, three samples add
			// latency1, latency2 and latency3.
			sb.append("&latency" + (i+1) + "=" + NSNPreferences.MeasuredPingList[i]);
		}
		
		// add location info if exist
		Location tmpLocation = nsnLocationMonitor.getLastLocation();
		// The location parameters are added only when the monitor has a last location. Otherwise
		// the query simply lacks lat, lon and accuracy.
		if(tmpLocation != null) {
			sb.append("&lat=");
			sb.append(URLEncoder.encode(String.valueOf(tmpLocation.getLatitude())));
			sb.append("&lon=");
			sb.append(URLEncoder.encode(String.valueOf(tmpLocation.getLongitude())));
			sb.append("&accuracy=");
			sb.append(URLEncoder.encode(String.valueOf(tmpLocation.getAccuracy())));
		}
		
		// Non-cancelable, so the user cannot dismiss it. Only the upload's response or error
		// callback closes it.
		dialogUploadMeasurements = new ProgressDialog(ActivitySzelessavMeasurement.this);
		dialogUploadMeasurements.setCancelable(false);
		dialogUploadMeasurements.setMessage(getResources().getString(R.string.txt_uploadingresult));
		dialogUploadMeasurements.show();
    	
		// The reply comes back tagged EMessage_UploadMeasurement. responseArrived and errorOccured
		// handle that tag even when enableMeasurement is false.
		NSNNetworkManager.getInstance()
    	.executeHttpRequest(
    			sb.toString(),
    			NSNNetworkManager.EMessage_UploadMeasurement,
    			this);        	
	}
	
	/**
	 * http response arrived
	 * @param aMessage
	 * @param aMessageID
	 */
	public void responseArrived(final String aMessage, int aMessageID) {
		// if measurement is active then show the message; the upload's answer always ends its dialog
		if(enableMeasurement || aMessageID == NSNNetworkManager.EMessage_UploadMeasurement)
			switch(aMessageID) {
			// The reply is parsed as a JSON array whose first element is the session hash. The
			// ping then starts again, which restarts the whole stage chain.
			case NSNNetworkManager.EMessage_GetHash: {
				// new session response has arrived
				try {
					JSONArray resultArray = new JSONArray(aMessage);
					NSNPreferences.SESSION_HASH = resultArray.getString(0);
					
					// run the ping measurement
					nsnMeasurementManager.executePingMeasurement(
							"http://mirror.example/speedtest/latency.txt", 
							10, 
							this);
				}
				catch(Exception e) {
		        	// error occured, show the defualt error message
		        	measurementErrorOccured(getResources().getString(R.string.error_failednewmeasurement));
					// On a parse or lookup failure, an error is reported through
					// measurementErrorOccured and no ping is started.
					return;
				}	
				return;
			}
			// Handles the result upload reply: it closes the dialog, plays the done animation,
			// shows the restart button and toasts the server's reply.
			case NSNNetworkManager.EMessage_UploadMeasurement: {
				// upload measurement result response
		        runOnUiThread(new Runnable() {
		            public void run() {
		            	// hide the temp dialog
		            	dialogUploadMeasurements.cancel();
		            	// display done image
		                imageViewDone.setVisibility(View.VISIBLE);
		    			Animation showAnim = AnimationUtils.loadAnimation(ActivitySzelessavMeasurement.this, R.anim.doneanim);
		    			imageViewDone.startAnimation(showAnim);
		                // add measure again button
		                imgBtnRestartMeasurement.setVisibility(View.VISIBLE);
		            	// show the response
		                showMessage(aMessage);
		            }
		        });
			}
			}
	}
	
	/**
	 * error occured during the communication
	 * @param aMessage
	 * @param aMessageID
	 */
	public void errorOccured(final String aMessage, final int aMessageID){
		// if measurement is active then show the message; the upload's error always ends its dialog
		if(enableMeasurement || aMessageID == NSNNetworkManager.EMessage_UploadMeasurement)
			runOnUiThread(new Runnable() {
				// The dialog belongs only to the result upload, so it is cancelled only for that
				// message ID. Other errors just show a toast.
				public void run(){ 
					// hide the temp dialog
					if(aMessageID == NSNNetworkManager.EMessage_UploadMeasurement)
						dialogUploadMeasurements.cancel();
					// show the error message
					showMessage(aMessage);
				}
		});	
	}
	
	/**
	 * error occured during the location listening
	 * @param aMessage
	 */
	public void locationErrorOccured(final String aMessage) {
		// if measurement is active then show the message
		if(enableMeasurement)
			runOnUiThread(new Runnable() {
				public void run(){ showMessage(aMessage); }
		});	
	}

	/**
	 * method to read current ip address
	 * @return the first non-loopback address, or "Unknown"
	 */
	public String getLocalIpAddress() {
		 // Walks every interface and every address in enumeration order and returns the first one
		 // that is not loopback. It may be IPv4 or IPv6, whichever comes first.
		 try {
			 for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				 NetworkInterface intf = en.nextElement();
				 for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					 InetAddress inetAddress = enumIpAddr.nextElement();
					 if (!inetAddress.isLoopbackAddress())
					 { 
						 // return inet address
						 return inetAddress.getHostAddress();
					 }
				 }
			 }
	    }
		catch (SocketException ex) { 
			Log.e("MyIP", ex.toString());
		}
		// Reached both when no non-loopback address exists and after a SocketException has been
		// logged.
		return "Unknown";
	}
	
	/**
	 * Every status and error message in this activity is shown as a long toast.
	 */
	private void showMessage(String aMessage) {
		Toast.makeText(this, aMessage, Toast.LENGTH_LONG).show();
	}
	
	/*
	 * measure signal strength
	 */
	private class MyPhoneStateListener extends PhoneStateListener{
		
	    /**
	     * Called on each signal change while registered. The latest GSM signal strength overwrites
	     * rssi, so uploadResult sends only the most recent value.
	     */
	    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
	         super.onSignalStrengthsChanged(signalStrength);
	         rssi = signalStrength.getGsmSignalStrength();
	     }
	}

}

/*
 * Shows the start screen of a broadband measurement flow: it refreshes the phone's network data,
 * asks a server for a session hash and a list of operator packages, and lets the user pick one
 * before starting the measurement screen. Startup happens in onCreate, which fires an asynchronous
 * request through NSNNetworkManager. The reply comes back via responseArrived or errorOccured,
 * which switch to the UI thread to fill the spinner and reveal the hidden controls. The chosen
 * package lives in static fields of NSNPreferences, and its ID is also saved in SharedPreferences
 * so the next launch can preselect it.
 */
package hu.jalrorio.android.szelessav;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import hu.jalrorio.android.szelessav.data.NSNOperatorPackage;
import hu.jalrorio.android.szelessav.data.NSNPreferences;
import hu.jalrorio.android.szelessav.network.NSNNetworkManager;
import hu.jalrorio.android.szelessav.telephony.NSNTelephonyService;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registers itself as the HTTP listener, so the network manager's callbacks arrive here and are
 * marshalled onto the UI thread with runOnUiThread.
 */
public class ActivitySzelessavIndex extends Activity implements NSNNetworkManager.NSNHttpConnectListener {
	public final static String PREFS_NAME = "NSNSzelessavIndexPreferences";
	/**
	 * Key under which the chosen package ID is stored in the PREFS_NAME file; responseArrived
	 * reads it back to preselect the spinner.
	 */
	public final static String PACKAGEID_NAME = "selectedpackage";
    
    private TextView textViewSelectPackageHead;
    private Spinner spinnerSelectPackage;
    private ImageView imgBtnStartMeasurement;
    private ProgressDialog dialogGetPackages;
    
    private SharedPreferences sharedPrefs;

    /** Called when the activity is first created. */
    @Override    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                
        final NSNTelephonyService inst = NSNTelephonyService.getInstance(this);                       
        // Refreshed before any getter is read, so the APN, IMEI, operator ID and network type
        // checks below see current values.
        inst.refreshNetwork();
      
        textViewSelectPackageHead = (TextView)findViewById(R.id.textViewSelectPackageHead);
        // The header, spinner and start button stay invisible until a package list has been parsed
        // in responseArrived.
        textViewSelectPackageHead.setVisibility(View.INVISIBLE);
        
        spinnerSelectPackage = (Spinner)findViewById(R.id.spinnerSelectPackage);
        spinnerSelectPackage.setVisibility(View.INVISIBLE);
        
        imgBtnStartMeasurement = (ImageView)findViewById(R.id.imageButtonStartMeasurement);
        imgBtnStartMeasurement.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean hasBeenHandled = false;
				switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN:  
	                	imgBtnStartMeasurement.setImageResource(R.drawable.metering_button_2);
	                	hasBeenHandled = true;    
	                	break;
	                case MotionEvent.ACTION_UP:
	                	imgBtnStartMeasurement.setImageResource(R.drawable.metering_button_1);
	                	// A release counts as a click only when it lands strictly inside the
	                	// view's bounds, so dragging off the button before lifting cancels the
	                	// action.
	                	if (event.getX() > 0 && event.getX() < imgBtnStartMeasurement.getWidth() && event.getY() > 0 && event.getY() < imgBtnStartMeasurement.getHeight()) {
	                		// Both the hash and the package list come from the server reply; if
	                		// either is missing the user gets a toast instead of navigating.
	                		if (!"".equals(NSNPreferences.SESSION_HASH) && !NSNPreferences.optPackages.isEmpty()) {
	                			final SharedPreferences.Editor editor = sharedPrefs.edit();
	                			// SelectedOperatorPackage is an index into optPackages, kept in
	                			// step by the spinner listener and by the preselection loop.
	                			editor.putString(PACKAGEID_NAME, NSNPreferences.optPackages.get(NSNPreferences.SelectedOperatorPackage).getPackageID());
		                		editor.commit();  
		                		startActivity(new Intent().setClassName("hu.jalrorio.android.szelessav","hu.jalrorio.android.szelessav.ActivitySzelessavMeasurement"));
		                		// Finishing here removes the index screen from the back stack once
		                		// the measurement activity starts.
		                		finish();	                				                		
	                		}
	                		else
	                			showMessage(getResources().getString(R.string.error_hashempty));
		                }
	                	hasBeenHandled = true;
	                	break;
	                case MotionEvent.ACTION_CANCEL:  
	                case MotionEvent.ACTION_OUTSIDE:
	                	imgBtnStartMeasurement.setImageResource(R.drawable.metering_button_1);
	                	hasBeenHandled = true;
	                	break;
				}
			
				return hasBeenHandled ;
			}
        });
        
        imgBtnStartMeasurement.setVisibility(View.INVISIBLE);
        
        final ImageView imgBtnExit = (ImageView)findViewById(R.id.imageButtonExit);
        imgBtnExit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean hasBeenHandled = false;
				switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN:  
	                	imgBtnExit.setImageResource(R.drawable.quit_button_2);
	                	hasBeenHandled = true;    
	                	break;
	                case MotionEvent.ACTION_UP:
	                	imgBtnExit.setImageResource(R.drawable.quit_button_1);
	                	if (event.getX() > 0 && event.getX() < imgBtnExit.getWidth() && event.getY() > 0 && event.getY() < imgBtnExit.getHeight())
	                		finish();
	                	hasBeenHandled = true;    
	                	break;
	                case MotionEvent.ACTION_CANCEL:  
	                case MotionEvent.ACTION_OUTSIDE:
	                	imgBtnExit.setImageResource(R.drawable.quit_button_1);
	                	hasBeenHandled = true;    
	                	break;
				}
			
				return hasBeenHandled;
			}
		});
        
        // An empty APN is taken as no usable data connection; the dialog's only button closes the
        // activity, and no server request is made.
        if (inst.getOperatorAPN().equals("")) {
        	AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        	alertbox.setMessage(getResources().getString(R.string.error_nonetwork));
        	alertbox.setNeutralButton("Ok",  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					finish();
				}
			});
        	alertbox.show();
        }
        else {      
        	dialogGetPackages = new ProgressDialog(this);       
        	// Not cancellable, so it blocks the UI until responseArrived or errorOccured dismisses
        	// it; the field is only assigned on this branch.
        	dialogGetPackages.setCancelable(false);
        	dialogGetPackages.setMessage(getResources().getString(R.string.txt_getpackages));      
        	dialogGetPackages.show();
        	
        	// The APN is URL-encoded because it is free text, while the IMEI and operator ID are
        	// appended as they are; the EMessage_GetHash ID is what routes the reply in
        	// responseArrived.
        	NSNNetworkManager.getInstance().executeHttpRequest("http://measure.example/measure_mobile.nof?imei=" + inst.getImei() + "&apn=" + URLEncoder.encode(inst.getOperatorAPN()) + "&operatorid=" + inst.getOperatorID(), NSNNetworkManager.EMessage_GetHash, this);
        }
        
        // Runs on both branches, so the 2G speed warning can appear even next to the no-network
        // dialog.
        if (inst.getNetworkType().equals("NETWORK_TYPE_GPRS") || inst.getNetworkType().equals("NETWORK_TYPE_EDGE"))
        	showMessage(getResources().getString(R.string.txt_2gnetworkspeed));
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hasBeenHandled = false;
        switch (item.getItemId()) {
            case R.id.menu_infos:
            	showInfos();
                hasBeenHandled = true;
                break;
            default:
                hasBeenHandled = super.onOptionsItemSelected(item);
                break;
        }
        return hasBeenHandled;
    } 
    
    /**
     * Builds a multi-line text of the APN, the current hash and the chosen package name and shows
     * it as a toast.
     */
    private void showInfos() {
    	String infoStr = "";

    	final NSNTelephonyService inst = NSNTelephonyService.getInstance(this);
    	
    	infoStr = "Információk:\n";
    	infoStr += "Operátor APN: " + inst.getOperatorAPN() + "\n";
    	infoStr += "Kapott HASH: " + NSNPreferences.SESSION_HASH + "\n";
    	        
        try{
        	// Falls back to the "list not available" text when the name list is empty or the
        	// stored index is out of range.
        	infoStr += "Választott csomag: " + NSNPreferences.optPackageNames.get(NSNPreferences.SelectedOperatorPackage); 
        } 
        catch(Exception e){
        	infoStr += "Díjcsomag lista nem elérhető!";
        }    
    		
    	showMessage(infoStr);
    }
    
	@Override
	public void responseArrived(final String aMessage, final int aMessageID) {
		// Only replies tagged EMessage_GetHash are handled; any other message ID is ignored.
		if (aMessageID == NSNNetworkManager.EMessage_GetHash) {
			runOnUiThread(new Runnable() {
				public void run() {
					dialogGetPackages.cancel();
					try {
						// Expects an array shaped like ["abc", [["Basic","P1",1.5,2.0], ...]]:
						// element 0 becomes the session hash and element 1 holds one array per
						// package of name, ID and two numbers.
						final JSONArray tmpJSONArray = new JSONArray(aMessage);
						NSNPreferences.SESSION_HASH = tmpJSONArray.getString(0);
						
						final JSONArray optPkgs = tmpJSONArray.getJSONArray(1);
						// Cleared before refilling so a repeated reply does not duplicate entries;
						// both lists are filled in the same loop, so position i in the name list
						// matches position i in optPackages.
						NSNPreferences.optPackageNames.clear();
						NSNPreferences.optPackages.clear();
						
					
						for (int i = 0; i < optPkgs.length(); i++) {
							final JSONArray tmpPkg = optPkgs.getJSONArray(i); 
							NSNPreferences.optPackageNames.add(tmpPkg.getString(0));
							NSNPreferences.optPackages.add(new NSNOperatorPackage(tmpPkg.getString(0), tmpPkg.getString(1), tmpPkg.getDouble(2), tmpPkg.getDouble(3)));
						}
						
						// The adapter is backed by the static name list itself, so the spinner's
						// positions match the indexes in optPackages.
						ArrayAdapter<String> serviceAdapter = new ArrayAdapter<String>(ActivitySzelessavIndex.this, android.R.layout.simple_spinner_item, NSNPreferences.optPackageNames);
						serviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinnerSelectPackage.setAdapter(serviceAdapter);
						spinnerSelectPackage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> arg, View arg1, int arg2, long arg3) {
								// Keeps the shared index in step with whatever the user picks in
								// the spinner.
								NSNPreferences.SelectedOperatorPackage = spinnerSelectPackage.getSelectedItemPosition();
							}

							public void onNothingSelected(AdapterView<?> arg0) { }							
						});
						
						spinnerSelectPackage.setEnabled(true);
						spinnerSelectPackage.setVisibility(View.VISIBLE);
						textViewSelectPackageHead.setVisibility(View.VISIBLE);
						imgBtnStartMeasurement.setVisibility(View.VISIBLE);
						Animation showAnim = AnimationUtils.loadAnimation(ActivitySzelessavIndex.this, R.anim.showcomboanim);
						spinnerSelectPackage.startAnimation(showAnim);
						
						boolean packagePreSelected = false;
						// Looks for the package whose ID equals the saved one (default "" when
						// nothing was saved); the loop does not stop at a match, so if several
						// match, the last one is selected.
						for (int i = 0; i < NSNPreferences.optPackages.size(); i++) {												
							if (NSNPreferences.optPackages.get(i).getPackageID().equals(sharedPrefs.getString(PACKAGEID_NAME, ""))) {
								spinnerSelectPackage.setSelection(i);
								NSNPreferences.SelectedOperatorPackage = i;
								packagePreSelected = true;
							}
						}
						
						// With no saved package found, an alert asks the user to choose one from
						// the list.
						if (!packagePreSelected)
							showAlertMessage(getResources().getString(R.string.txt_selectpackage));
					}
					catch (JSONException e) {
						showMessage(aMessage);
					}
					catch (Exception e) {
						showMessage("Error: " + e.getMessage());
					}
						
				}
			});
		} 
	}

	@Override
	public void errorOccured(String aMessage, int aMessageID) {
		runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				dialogGetPackages.cancel();
				showMessage(getResources().getString(R.string.error_nonetwork));			
			}
		});
	}
	
	/**
	 * Long toast built with the activity as context; used for both errors and information.
	 */
	private void showMessage(final String aMessage) {
		Toast.makeText(ActivitySzelessavIndex.this, aMessage, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Modal alert whose OK button only dismisses it, unlike the no-network dialog in onCreate,
	 * which also finishes the activity.
	 */
	private void showAlertMessage(final String aMessage) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setMessage(aMessage);
        alertbox.setNeutralButton("Ok",  new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface arg0, int arg1) { }
		});
        alertbox.show();
	}
}

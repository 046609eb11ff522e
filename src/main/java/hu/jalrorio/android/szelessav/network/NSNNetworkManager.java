/*
 * Runs each HTTP GET on a newly started thread and reports the outcome to a caller-supplied
 * listener, tagged with the caller's message ID. executeHttpRequest returns at once, and the
 * worker tries the request up to three times. On success it delivers the body through
 * responseArrived; when every attempt returns a non-200 status, or when any exception is thrown,
 * it calls errorOccured instead. Listener callbacks therefore run on the worker thread, not on the
 * caller's thread.
 */
package hu.jalrorio.android.szelessav.network;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class NSNNetworkManager {
	/**
	 * Message IDs are not interpreted here; they are only handed back to the listener so one
	 * listener can tell its requests apart.
	 */
	public final static int EMessage_GetHash = 1;
	public final static int EMessage_UploadMeasurement = 2;
	
	private static NSNNetworkManager instance = null;
	
	/**
	 * Created lazily on first call; every later call returns the same object.
	 */
	public static NSNNetworkManager getInstance() {
		if(instance == null) {
			instance = new NSNNetworkManager();
		}
    	return instance;
    }

	public void executeHttpRequest(String aUrl, int aMessageID, NSNHttpConnectListener aNSNHttpConnectListener) {
		new HTTPConnectThread(aUrl, aMessageID, aNSNHttpConnectListener).start();
	}	
	
	private class HTTPConnectThread extends Thread {
		private final String urlAddress;
		private final NSNHttpConnectListener nsnHttpConnectListener;
		private final int messageID;
		
		public HTTPConnectThread(String aUrl, int aMessageID, NSNHttpConnectListener aNSNHttpConnectListener) {
			urlAddress = aUrl;
			messageID = aMessageID;
			nsnHttpConnectListener = aNSNHttpConnectListener;
		}
		    public void run() {
		        int retryNumber = 0;
		        try {
			        // retry up to three times while the server answers with a non-200 status
			        while (retryNumber < 3) {
		    	    	// A fresh client and request are built for each attempt.
		    	    	HttpClient httpClient = new DefaultHttpClient();  
		    			HttpGet request = new HttpGet(urlAddress);
		    			HttpResponse response = httpClient.execute(request);
		                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
		                	retryNumber++;
		                	continue;
		                }
		     			// The body is decoded as ISO-8859-1 text before it is handed to the
		     			// listener.
		     			String result = EntityUtils.toString(response.getEntity(), HTTP.ISO_8859_1);
		    			nsnHttpConnectListener.responseArrived(result, messageID);
		    			break;
			        } 
			        // Only reached with three when all attempts got non-200 statuses, so the error
			        // text is then "Error: 3".
			        if(retryNumber >= 3) {
			        	nsnHttpConnectListener.errorOccured("Error: " + retryNumber, messageID);
			        }
		        } catch (Exception e) {
		        	nsnHttpConnectListener.errorOccured("Error: " + e.getMessage(), messageID);
		        }
	    }
	}

	public interface NSNHttpConnectListener {
		public void responseArrived(String aResponse, int aMessageID);
		public void errorOccured(String aError, int aMessageID);
	}
}

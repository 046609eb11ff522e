/*
 * Runs HTTP latency, download and upload measurements, each on a new thread per call, and reports
 * results through NSNMeasurementListener callbacks that run on that worker thread, not the
 * caller's. The volatile enabled flag is checked before starting and before each repeat; clearing
 * it makes a running thread return without any completion callback. Each repeat tries up to three
 * requests. A failed repeat raises measurementErrorOccured and the loop goes on, so several error
 * callbacks can come before one completion callback. Message IDs pass unchanged to the download
 * and upload completion callbacks.
 */
package hu.jalrorio.android.szelessav.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NSNMeasurementManager {
	/**
	 * Message IDs callers may pass in; this class only hands them back in the completion callbacks
	 * and never reads them.
	 */
	public static final int EMessage_Unused = 0;
	public static final int EMessage_TestDownload = 1;
	public static final int EMessage_Download = 2;
	public static final int EMessage_TestUpload = 3;
	public static final int EMessage_Upload = 4;
	
	public interface NSNMeasurementListener {
		public void pingMeasurementCompleted(long aAvgPingTime, long aPingList[]);
		public void downloadMeasurementCompleted(double aAvgDownloadSpeed, int aMessageID);
		public void uploadMeasurementCompleted(double aAvgUploadSpeed, int aMessageID);
		public void measurementErrorOccured(String aErrorMsg);
	}
	
	/**
	 * Volatile so that a setEnabled from another thread is seen by the measurement threads at
	 * their next check.
	 */
	private volatile boolean enabled = true;
	
	public NSNMeasurementManager() {
		enabled = true;
	}
	
	
	// Experiment 1: test latency
	public void executePingMeasurement(String aUrl, int aRepeatCount, NSNMeasurementListener aNSNMeasurementListener) {
		// Calls are not queued: each one starts its own thread, so overlapping calls measure in
		// parallel.
		if (isEnabled()) {
			new HTTPPingMeasurement(aUrl, aRepeatCount, aNSNMeasurementListener).start();
		}
	}
	
	
	// Experiment 2: test download speed
	public void executeDownloadMeasurement(String aUrl, int aRepeatCount, int aMessageID, NSNMeasurementListener aNSNMeasurementListener) {
		if (isEnabled()) {
			new HTTPDownloadMeasurement(aUrl, aRepeatCount, aMessageID, aNSNMeasurementListener).start();
		}
	}

	
	// Experiment 3: test upload speed
	public void executeUploadMeasurement(String aUrl, int aRepeatCount, int aByteSize, int aMessageID, NSNMeasurementListener aNSNMeasurementListener) {
		if (isEnabled()) {
			new HTTPUploadMeasurement(aUrl, aRepeatCount, aByteSize, aMessageID, aNSNMeasurementListener).start();
		}
	}
	
	
	public boolean isEnabled() {
		return enabled;
	}

	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	
	/**
	 * An inner class, so each run reads the outer manager's enabled flag through isEnabled.
	 */
	private class HTTPPingMeasurement extends Thread {
		private final String urlAddress;
		private final int repeatCount;
		private final NSNMeasurementListener nsnMeasurementListener;
		
		public HTTPPingMeasurement(String aUrl, int aRepeatCount, NSNMeasurementListener aNSNMeasurementListener) {
			urlAddress = aUrl;
			repeatCount = aRepeatCount;
			nsnMeasurementListener = aNSNMeasurementListener;
		}

		@Override
	     public void run() {
			// Despite its name, this sums the per-repeat latencies in milliseconds; it is divided
			// by repeatCount only at the end.
			long averageDownloadTime = 0;
	    	long startTime = 0, endTime = 0;
	    	long latency = 0;
	    	// repeatCount must not be negative, or this throws; slots for repeats that fail stay
	    	// 0.
	    	long latencyList []=new long[repeatCount];
			for (int i = 0; i < repeatCount; i++) {
		        int retryCnt = 0;
		        if (!isEnabled()) return;
				HttpURLConnection connection = null;
				InputStream is = null;
				try {
					// a response other than 200 is retried, at most 3 attempts in all
					while (retryCnt < 3) {
						URL url = new URL(urlAddress);
						connection = (HttpURLConnection)url.openConnection();
						connection.setRequestMethod("GET");
						connection.setDoOutput(false);
						connection.connect();
				    	// Timing starts after connect(), so TCP setup is excluded and the interval
				    	// covers sending the request and receiving the response headers.
				    	startTime = System.nanoTime();
						is = connection.getInputStream();
	                    // A status of 400 or more makes getInputStream throw, which sends control
	                    // to the catch; only other non-200 codes reach the retry branch.
	                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
		                    	endTime = System.nanoTime();
		                    	// Converts nanoseconds to whole milliseconds, truncated:
		                    	// 45,900,000 ns gives 45 ms.
		                    	latency = (endTime - startTime)/1000/1000;
		                    	averageDownloadTime = averageDownloadTime + latency;
		                    	latencyList[i]=latency;
		                        break;
	                    } else retryCnt++;
					}
					// Three non-200 responses give the message "Error: 3", and this repeat adds
					// nothing to the sum.
					if (retryCnt >= 3) {
		                nsnMeasurementListener.measurementErrorOccured("Error: " + retryCnt);
					}
				} catch (Exception e) {
	                nsnMeasurementListener.measurementErrorOccured("Error: " + e.getMessage());
				} finally {
                    try {
                        if (is != null)
                            is.close();
                    } catch (Exception ignore) {
                    }
                    try {
                        if (connection != null)
                            connection.disconnect();
                    } catch(Exception ignore) {
                        //do nothing
                    }
				}
			}
			// Failed repeats count as 0: latencies of 40 and 50 with one failure out of 3 give
			// 90/3 = 30 ms. With repeatCount 0 the long division throws ArithmeticException and no
			// callback is made.
			nsnMeasurementListener.pingMeasurementCompleted(averageDownloadTime/repeatCount,latencyList);
	     }
	}
	
	
	private class HTTPDownloadMeasurement extends Thread {
		private final String urlAddress;
		private final int repeatCount;
		private final int messageID;
		private final NSNMeasurementListener nsnMeasurementListener;
		
		public HTTPDownloadMeasurement(String aUrl, int aRepeatCount, int aMessageID, NSNMeasurementListener aNSNMeasurementListener) {
			urlAddress = aUrl;
			repeatCount = aRepeatCount;
			messageID = aMessageID;
			nsnMeasurementListener = aNSNMeasurementListener;
		}
		
		@Override
	    public void run() {
	    	double averageSpeed = 0;
	    	long startTime = 0, endTime = 0;
			for (int i = 0; i < repeatCount; i++) {
				if (!isEnabled()) return;
				HttpURLConnection connection = null;
		        InputStream is = null;
		        int retryCount = 0;
		        try {
		        	// a response other than 200 is retried, at most 3 attempts in all
			        while (retryCount < 3) {
			        	double downloadSpeed;
						URL url = new URL(urlAddress);
						connection = (HttpURLConnection)url.openConnection();
						connection.setRequestMethod("GET");
						connection.setDoOutput(false);
						connection.connect();
						is = connection.getInputStream();
	                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
	           		        // The body length comes from Content-Length. Without it, for example
	           		        // on a chunked response, this is -1 and the repeat fails with "Error:
	           		        // -1".
	           		        int contentLength = connection.getContentLength();
	           		        if (contentLength < 0) {
	           		        	throw new IOException(String.valueOf(contentLength));
	           		        }
	           		        // len counts the bytes still expected; each read asks for the smaller
	           		        // of the buffer size and what remains.
	           		        int len = contentLength;
	           		        int bytesread = 0;
	           		        int ret;
	           		        byte[] buffer = new byte[8192];
	           		        // The clock starts after the headers have arrived, so only the body
	           		        // transfer is timed.
	           		        startTime = System.nanoTime();
	           		        while (len > 0) {
	           		        	ret = is.read(buffer, 0, Math.min(len, buffer.length));   
	           		        	// An early end of stream stops reading. The speed below uses the
	           		        	// bytes read.
	           		        	if (ret == -1) break;
	           		        	len -= ret;   
	           		        	bytesread += ret;
	        		        }
	           		        endTime = System.nanoTime();
	           		        // Bits over mebi-units per second: 1,048,576 bytes in 0.5 s is
	           		        // 8,388,608 bits, which is 8 after both divisions by 1024, giving 16
	           		        // Mb/s.
	           		        downloadSpeed = (bytesread*8.0)/1024.0/1024.0 / (((double)endTime-startTime)/1000.0/1000.0/1000.0); // Mb/s
	           		        averageSpeed += downloadSpeed;
	           		        break;
	                    } else retryCount++;
		            }
					if (retryCount >= 3) {
		                nsnMeasurementListener.measurementErrorOccured("Error: " + retryCount);
					}
				} catch (Exception e) {
	                nsnMeasurementListener.measurementErrorOccured("Error: " + e.getMessage());
				} finally {
                    try {
                        if (is != null)
                            is.close();
                    } catch (Exception ignore) {
                    }
                    try {
                        if (connection != null)
                            connection.disconnect();
                    } catch(Exception ignore) {
                        //do nothing
                    }
				}
	        }
			// The divisor is the full repeatCount, so failed repeats count as 0.
			// Rounding keeps 3 decimals: 12.34567 becomes 12346, then 12.346.
			// With repeatCount 0 the reported speed is 0 (Math.round of NaN is 0).
			averageSpeed /= repeatCount;
			averageSpeed = Math.round(averageSpeed * 1000);
			averageSpeed /= 1000;
			nsnMeasurementListener.downloadMeasurementCompleted(averageSpeed, messageID);
	    }
	}

	
	private class HTTPUploadMeasurement extends Thread {
		private final String urlAddress;
		private final int repeatCount;
		private final int byteSize;
		private final int messageID;
		private final NSNMeasurementListener nsnMeasurementListener;
		
		public HTTPUploadMeasurement(String aUrl, int aRepeatCount, int aByteSize, int aMessageID, NSNMeasurementListener aNSNMeasurementListener) {
			urlAddress = aUrl;
			repeatCount = aRepeatCount;
			byteSize = aByteSize;
			messageID = aMessageID;
			nsnMeasurementListener = aNSNMeasurementListener;
		}
		
		@Override
	    public void run() {
			double averageSpeed = 0;
			for (int i = 0; i < repeatCount; i++) {
				if (!isEnabled()) return;
				HttpURLConnection connection = null;
		        OutputStream os = null;
		        InputStream is = null;
		        double uploadSpeed;
				// A zero-filled body of byteSize bytes. This allocation sits outside the try, so a
				// negative byteSize ends the thread with no callback.
				byte [] payload = new byte[byteSize];
		        int retryCount = 0;
		        try {
		        	// a response other than 200 is retried, at most 3 attempts in all
			        while (retryCount < 3) {
						URL url = new URL(urlAddress+"?a=abc");
						connection = (HttpURLConnection)url.openConnection();
						connection.setDoOutput(true);
						connection.setDoInput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						connection.setRequestMethod("POST");
						// The timer starts after getOutputStream has connected and stops once the
						// status is known, so it covers sending the payload and the server's reply
						// to it.
						os=connection.getOutputStream();
						long startTime = System.nanoTime(), endTime = 0;
	       		        os.write(payload);
	       		        os.flush();
	                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
		                    	// The stop time is taken before the response body is read, so
		                    	// draining the body below is not timed.
		                    	endTime = System.nanoTime();
		                    	is = connection.getInputStream();
		                    	ByteArrayOutputStream bf = new ByteArrayOutputStream();
		                    	// The response body is read to its end and then discarded.
		                    	for (int b; (b = is.read()) != -1;) bf.write(b);
		                    	bf.close();
		                    	bf.reset();
		               	        // Uses byteSize rather than a count of bytes written: 524,288
		               	        // bytes in 0.25 s is 4,194,304 bits, which is 4 after both
		               	        // divisions by 1024, giving 16 Mb/s.
		               	        uploadSpeed = (byteSize*8.0)/1024.0/1024.0 / (((double)endTime-startTime)/1000.0/1000.0/1000.0); // Mb/s
		               	        averageSpeed += uploadSpeed;
		                    break;
	                    } else retryCount++;
		            }
					if (retryCount >= 3) {
		                nsnMeasurementListener.measurementErrorOccured("Error: " + retryCount);
					}
				} catch (Exception e) {
	                nsnMeasurementListener.measurementErrorOccured("Error: " + e.getMessage());
				} finally {
                    try {
                        if (os != null)
                            os.close();
                    } catch (Exception ignore) {
                    }
                    try {
                        if (is != null)
                            is.close();
                    } catch (Exception ignore) {
                    }
                    try {
                        if (connection != null)
                            connection.disconnect();
                    } catch(Exception ignore) {
                        //do nothing
                    }
				}
	        }
			// Same averaging and 3-decimal rounding as the download thread.
			averageSpeed /= repeatCount;
			averageSpeed = Math.round(averageSpeed * 1000);
			averageSpeed /= 1000;
			nsnMeasurementListener.uploadMeasurementCompleted(averageSpeed, messageID);
	    }
	}
}

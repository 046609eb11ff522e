/*
 * Calls the telephony service, the location monitor and the network and measurement managers
 * directly, with no activity, and checks the values and callbacks they produce. Telephony values
 * are read through a fresh singleton after refreshNetwork, so each check sees the shadow's current
 * state. The managers call back from their own threads, so Calls queues every callback as a
 * string, and the tests take them in order with a timeout. The last test runs a JDK HttpServer on
 * an ephemeral loopback port so it can make chosen repeats fail.
 */
package hu.jalrorio.android.szelessav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import hu.jalrorio.android.szelessav.location.NSNLocationMonitor;
import hu.jalrorio.android.szelessav.network.NSNMeasurementManager;
import hu.jalrorio.android.szelessav.network.NSNNetworkManager;
import hu.jalrorio.android.szelessav.telephony.NSNTelephonyService;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The rules under the jobs: the phone's data, the location fix, and the error paths of the network and measurements. */
public class RulesTest extends AppTest {

	/**
	 * Stops the cached singleton so that getInstance builds a new one, and refreshNetwork makes it
	 * read the state the test has just set on the shadows.
	 */
	private static NSNTelephonyService telephony() {
		NSNTelephonyService.getInstance(Host.app()).stopTelephonyService();
		NSNTelephonyService telephony = NSNTelephonyService.getInstance(Host.app());
		telephony.refreshNetwork();
		return telephony;
	}

	@Test
	public void everyNetworkTypeHasItsOwnName() {
		int[] types = {TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_EVDO_0,
				TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_HSDPA,
				TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_UMTS,
				TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_UNKNOWN, TelephonyManager.NETWORK_TYPE_LTE};
		// Every listed type maps to the name of its own constant except LTE, which falls through
		// to the lowercase "unknown"; that is a different string from NETWORK_TYPE_UNKNOWN.
		String[] names = {"NETWORK_TYPE_CDMA", "NETWORK_TYPE_EDGE", "NETWORK_TYPE_EVDO_0", "NETWORK_TYPE_EVDO_A", "NETWORK_TYPE_GPRS",
				"NETWORK_TYPE_HSDPA", "NETWORK_TYPE_HSPA", "NETWORK_TYPE_HSUPA", "NETWORK_TYPE_UMTS", "NETWORK_TYPE_1xRTT",
				"NETWORK_TYPE_UNKNOWN", "unknown"};
		for (int i = 0; i < types.length; i++) {
			shadowOf(Host.app().getSystemService(TelephonyManager.class)).setNetworkType(types[i]);
			assertEquals(names[i], telephony().getNetworkType());
		}
	}

	@Test
	public void theCellIdKeepsItsLow16BitsNegativesPassAndACdmaCellHasNone() {
		// 27440068 keeps its low 16 bits, 46020. A CID of −1 passes through unchanged, and a CDMA
		// cell gives an empty string.
		assertEquals("46020", telephony().getCellID());
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4120, -1);
		shadowOf(Host.app().getSystemService(TelephonyManager.class)).setCellLocation(cell);
		assertEquals("-1", telephony().getCellID());
		shadowOf(Host.app().getSystemService(TelephonyManager.class)).setCellLocation(new CdmaCellLocation());
		assertEquals("", telephony().getCellID());
	}

	@Test
	public void theApnComesOnlyFromAConnectedMobileNetwork() {
		assertEquals(Host.APN, telephony().getOperatorAPN());
		NetworkInfo mobile = Host.app().getSystemService(ConnectivityManager.class).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// The APN is expected to be empty when the mobile network is disconnected and also when
		// its extra info is null.
		shadowOf(mobile).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		assertEquals("", telephony().getOperatorAPN());
		shadowOf(mobile).setConnectionStatus(NetworkInfo.State.CONNECTED);
		shadowOf(mobile).setExtraInfo(null);
		assertEquals("", telephony().getOperatorAPN());
	}

	@Test
	public void aGpsFixHoldsUntilItIsRead() {
		NSNLocationMonitor monitor = new NSNLocationMonitor(message -> { });
		Location network = new Location(LocationManager.NETWORK_PROVIDER), gps = new Location(LocationManager.GPS_PROVIDER);
		Location later = new Location(LocationManager.NETWORK_PROVIDER);
		monitor.onLocationChanged(network);
		monitor.onLocationChanged(gps);
		// A network fix that arrives after a GPS fix is ignored until the GPS fix has been read;
		// after that read, the next network fix replaces it.
		monitor.onLocationChanged(network);
		assertSame(gps, monitor.getLastLocation());
		monitor.onLocationChanged(later);
		assertSame(later, monitor.getLastLocation());
	}

	/** Records what the network and measurement managers call back. */
	private static class Calls implements NSNNetworkManager.NSNHttpConnectListener, NSNMeasurementManager.NSNMeasurementListener {
		/**
		 * The queue is thread-safe because the callbacks arrive on the managers' worker threads.
		 */
		final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
		/**
		 * When this is set, the first measurement error disables that manager, so the test can
		 * check that nothing is called back afterwards.
		 */
		NSNMeasurementManager disableOnError;

		public void responseArrived(String aResponse, int aMessageID) { calls.add("response " + aMessageID + " " + aResponse); }
		public void errorOccured(String aError, int aMessageID) { calls.add("error " + aMessageID + " " + aError); }
		public void pingMeasurementCompleted(long aAvgPingTime, long[] aPingList) { calls.add("ping " + aPingList.length); }
		public void downloadMeasurementCompleted(double aSpeed, int aMessageID) { calls.add("download " + aMessageID + " " + aSpeed); }
		public void uploadMeasurementCompleted(double aSpeed, int aMessageID) { calls.add("upload " + aMessageID + " " + aSpeed); }
		public void measurementErrorOccured(String aErrorMsg) {
			calls.add(aErrorMsg);
			if (disableOnError != null) disableOnError.setEnabled(false);
		}

		String next() throws InterruptedException {
			// Returns null if nothing arrives within 10 s, which makes the following assertEquals
			// fail instead of hanging.
			return calls.poll(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void theServerGetsThreeTriesBeforeAnError() throws InterruptedException {
		Calls calls = new Calls();
		// The host cannot be reached, so after the retries the only callback is one error with
		// message ID 2.
		NSNNetworkManager.getInstance().executeHttpRequest("http://results.example/missing.nof", NSNNetworkManager.EMessage_UploadMeasurement, calls);
		assertEquals("error 2 Error: 3", calls.next());
	}

	@Test
	public void aDownloadWithoutContentLengthIsAnError() throws InterruptedException {
		Calls calls = new Calls();
		new NSNMeasurementManager().executeDownloadMeasurement("http://mirror.example/speedtest/latency.txt", 1, NSNMeasurementManager.EMessage_TestDownload, calls);
		// A missing Content-Length produces an error first, and a speed of 0.0 is still reported
		// after it.
		assertEquals("Error: -1", calls.next());
		assertEquals("download 1 0.0", calls.next());
	}

	@Test
	public void aDisabledMeasurementCallsBackNoMore() throws InterruptedException {
		Calls calls = new Calls();
		calls.disableOnError = new NSNMeasurementManager();
		calls.disableOnError.executePingMeasurement("http://mirror.example/speedtest/missing.txt", 3, calls);
		assertEquals("Error: http://mirror.example/speedtest/missing.txt", calls.next());
		// After the disabling error, a second of silence shows that no ping result follows.
		assertNull(calls.calls.poll(1, TimeUnit.SECONDS));
		// A new upload on the disabled manager is expected to produce no callback at all.
		calls.disableOnError.executeUploadMeasurement("http://mirror.example/upload.nof", 1, 10, NSNMeasurementManager.EMessage_TestUpload, calls);
		assertNull(calls.calls.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void aFailedLastRepeatStillCountsInTheAverage() throws Exception {
		// answers each path once, then 404
		Set<String> served = ConcurrentHashMap.newKeySet();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request body is read before the answer so that uploads are consumed in full.
			exchange.getRequestBody().readAllBytes();
			boolean first = served.add(exchange.getRequestURI().getPath());
			// Each path gets 200 and 100000 bytes the first time; every later request gets 404,
			// and −1 means the response has no body.
			exchange.sendResponseHeaders(first ? 200 : 404, first ? 100000 : -1);
			if (first) exchange.getResponseBody().write(new byte[100000]);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		Calls calls = new Calls();
		NSNMeasurementManager manager = new NSNMeasurementManager();
		// With 2 repeats, the first download succeeds and the second gets the 404.
		manager.executeDownloadMeasurement(url + "/file", 2, NSNMeasurementManager.EMessage_TestDownload, calls);
		assertEquals("Error: " + url + "/file", calls.next());
		// The speed is still reported after the failed repeat; it is kept so its rounding can be
		// checked below.
		String download = calls.next();
		manager.executeUploadMeasurement(url + "/upload", 2, 100000, NSNMeasurementManager.EMessage_TestUpload, calls);
		assertEquals("Error: 3", calls.next());
		String upload = calls.next();
		server.stop(0);
		// averaged, the speeds are rounded to 3 decimals
		for (String speed : new String[] {download.substring("download 1 ".length()), upload.substring("upload 3 ".length())}) {
			// Each speed must equal itself rounded to three decimals, so any value with more
			// digits fails.
			assertEquals(Math.round(Double.parseDouble(speed) * 1000) / 1000.0, Double.parseDouble(speed), 0);
		}
	}
}

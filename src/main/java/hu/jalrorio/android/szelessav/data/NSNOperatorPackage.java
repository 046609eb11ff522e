/*
 * Holds one operator package: its name, its ID and a download and an upload speed, all set once by
 * the constructor and afterwards only read through getters, since it has no setters.
 */
package hu.jalrorio.android.szelessav.data;

public class NSNOperatorPackage {
	
	private String packageName = null;
	private String packageID = null;
	private double downloadSpeed = 0;
	private double uploadSpeed = 0;

	
	public NSNOperatorPackage(String aPackageName, String aPackageID, double aDownloadSpeed, double aUploadSpeed) {
		packageName = aPackageName;
		packageID = aPackageID;
		downloadSpeed = aDownloadSpeed;
		uploadSpeed = aUploadSpeed;
	}


	public String getPackageName() {
		return packageName;
	}


	public String getPackageID() {
		return packageID;
	}


	public double getDownloadSpeed() {
		return downloadSpeed;
	}


	public double getUploadSpeed() {
		return uploadSpeed;
	}
	
	
}

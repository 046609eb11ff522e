/*
 * Process-wide state in public static fields that any code can read and write: a session hash,
 * package lists, the selected package and the latest ping and speed results.
 */
package hu.jalrorio.android.szelessav.data;

import java.util.Vector;

public class NSNPreferences {
	public static String SESSION_HASH = "";
	public static Vector<String> optPackageNames = new Vector<String>();
	public static Vector<NSNOperatorPackage> optPackages = new Vector<NSNOperatorPackage>(); 
	public static int SelectedOperatorPackage = 0;
	public static long MeasuredPingList [] = null;
	public static long MeasuredPing = 0;
	public static double MeasuredDownloadSpeed = 0;
	public static double MeasuredUploadSpeed = 0;
}

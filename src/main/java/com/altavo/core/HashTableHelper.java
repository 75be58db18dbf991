/*
 * Static helpers that build a String-keyed Hashtable through an untyped Object handle, plus a
 * lookup of the first broadcast address on a live interface. newTable returns the handle, and each
 * add method casts it back and stores the value boxed, so every handle passed in must come from
 * newTable. getBroadcastAddress returns that address packed into an int, or 0.
 */
package com.altavo.core;

import android.annotation.SuppressLint;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class HashTableHelper {
	
	public static String newString(byte[] bytes) {
		
		// Decodes with the platform default charset.
		String str = new String(bytes);
		
		return str;
	}

	public static Object newTable() { 
        return new Hashtable<String, Object>(); 
    }
	
	public static void addIntEntry(Object table, String key, int val) {
		
		// A handle that is not a Hashtable throws ClassCastException. Hashtable rejects null keys
		// or values with NullPointerException, and a repeated key replaces the earlier value.
		Hashtable<String, Object> t = (Hashtable<String, Object>)table;
		t.put(key, val);
		
	}
	
	public static void addLongEntry(Object table, String key, long val) {
		
		Hashtable<String, Object> t = (Hashtable<String, Object>)table;
		t.put(key, val);
		
	}
	
	public static void addDoubleEntry(Object table, String key, double val) {
		
		Hashtable<String, Object> t = (Hashtable<String, Object>)table;
		t.put(key, val);
	}
	
	public static void addStringEntry(Object table, String key, String val) {
		
		Hashtable<String, Object> t = (Hashtable<String, Object>)table;
		t.put(key, val);
	}
	
	public static void addBoolEntry(Object table, String key, boolean val) {
		
		Hashtable<String, Object> t = (Hashtable<String, Object>)table;
		t.put(key, val);
	}
	
	public static void addBytesEntry(Object table, String key, byte[] vals) {
		
		Hashtable<String, Object> t = (Hashtable<String, Object>)table;
		// Stores the array reference itself, so later changes to the array show in the table.
		t.put(key, vals);
	}

	@SuppressLint("NewApi")
	public static int getBroadcastAddress()
	   {
	    try   {
	       Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();

	       while (ifaces.hasMoreElements())  {

	          NetworkInterface iface = ifaces.nextElement();
	          // Searches only interfaces that are up and not loopback, in the order the system
	          // lists them.
	          if (iface.isUp() && !iface.isLoopback()) {

	             List< InterfaceAddress > addresses = iface.getInterfaceAddresses();

	             for (int i = 0; i < addresses.size(); i++)  {

	                 InterfaceAddress address = addresses.get(i);
	                 InetAddress inetAddr = address.getAddress();

	                 if (inetAddr.isAnyLocalAddress() || inetAddr.isLinkLocalAddress() || inetAddr.isLoopbackAddress()) {
	                     continue;
	                 }

	                 InetAddress brdcst = address.getBroadcast();
	                 // An address with no broadcast, as IPv6 addresses are, is skipped for the next one.
	                 if (brdcst == null)
	                    continue;

	                 byte[] brdcstbytes = brdcst.getAddress();

	                 int ibrdcstaddr = ((brdcstbytes[0] & 0xff) << 24) | ((brdcstbytes[1] & 0xff) << 16) | ((brdcstbytes[2] & 0xff) << 8);
	                 return  ibrdcstaddr | (brdcstbytes[3] & 0xff);
	              }
	           }
	        }
	    }
	    catch (SocketException e)
	    {
	       e.printStackTrace();
	    }

	    // 0 means no usable address was found or listing the interfaces failed.
	    return 0;
	}
}

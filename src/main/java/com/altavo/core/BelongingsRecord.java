/*
 * Holds a record's fields in a string-keyed table, so any field can be added at run time. Typed
 * getters read a key and give a default when it is missing: null for strings and getField, 0 for
 * getIntField and getLongField, false for booleans, and -1 for the named int and long getters.
 * Most named getters cast the stored value straight to Integer, Long, String or Boolean and throw
 * ClassCastException on another type. getIntField, getLongField and the three feature getters go
 * through getIntValue or getLongValue, which accept more than one boxed type.
 */
package com.altavo.core;

import java.util.Hashtable;

public class BelongingsRecord{
	
	/**
	 * Hashtable rejects null keys and values, so setField(name, null) throws NullPointerException.
	 */
	private Hashtable<String, Object> _entry = new Hashtable<String, Object>();
	/**< 
	 * 紀錄每個欄位的value.\n
	 * 利用此欄位的特性, 來新增任意欄位.\n
	 * 這樣我們就不受限於物件只能有固定的成員變數.
	 */	
	
	public static byte FTNoneFlag = 0x00; 
	/**< 
	 * 不使用任何機能 \n
	 */
	
	public static byte FTDesktopFlag = 0x01; 
	/**< 
	 * 使用Desktop機能 \n
	 */

	public static byte FTCamFlag = 0x04; 
	/**< 
	 * 使用Cam機能 \n
	 */

	public static BelongingsRecord newBelongingsRecord(Hashtable<String, Object> entry)
	{
		BelongingsRecord rec=new BelongingsRecord();
		// putAll copies the mappings, but the value objects stay shared with the caller's table; a
		// null table throws.
		rec._entry.putAll(entry);
		return rec;
	}

	public void setField(String fieldName, Object value)
	{
		_entry.put(fieldName, value);
	}
	
	public Object getField(String fieldName)
	{
		return (_entry.containsKey(fieldName)) ? _entry.get(fieldName) : null;
	}

	public int getIntField(String fieldName)
	{
		return (_entry.containsKey(fieldName)) ? getIntValue(_entry.get(fieldName)) : 0;
	}

	public long getLongField(String fieldName)
	{
		return (_entry.containsKey(fieldName)) ? getLongValue(_entry.get(fieldName)) : 0;
	}

	public String getStrField(String fieldName)
	{
		return (_entry.containsKey(fieldName)) ? (String)this._entry.get(fieldName) : null;
	}

	public boolean getBoolField(String fieldName)
	{
		// A missing key gives false; a stored value that is not a Boolean throws
		// ClassCastException.
		return (_entry.containsKey(fieldName)) ? ((Boolean)this._entry.get(fieldName)).booleanValue() : false;
	}

	public boolean isValid()
	{
		// True only if "m_bValid" exists and holds Boolean true; any other value type throws
		// ClassCastException.
		return (_entry.containsKey("m_bValid")) && ((Boolean)this._entry.get("m_bValid"));
	}

	int getIntValue(Object value)
	{
		// Accepts Byte or Integer; any other type, such as Short or Long, yields 0. A Byte -1
		// becomes int -1.
		return (value instanceof Byte) ? ((Byte)value).intValue() : ((value instanceof Integer) ? ((Integer)value).intValue() : 0);
	}

	long getLongValue(Object value)
	{
		// Accepts Byte or Long but not Integer, so an Integer 5 stored under a key makes
		// getLongField return 0.
		return (value instanceof Byte) ? ((Byte)value).longValue() : ((value instanceof Long) ? ((Long)value).longValue() : 0);
	}
	
	public int defaultFeature()
	{
		// Reads the key spelled "m_DefautFeature"; a missing key gives -1, but a value of an
		// unsupported type gives 0 through getIntValue.
		return (_entry.containsKey("m_DefautFeature")) ? getIntValue(_entry.get("m_DefautFeature")) : -1;
	}

	public int supportFeatures()
	{
		return (_entry.containsKey("m_SupportedFeatures")) ? getIntValue(_entry.get("m_SupportedFeatures")) : -1;
	}

	public int wantedFeature()
	{
		return (_entry.containsKey("m_WantedFeature")) ? getIntValue(_entry.get("m_WantedFeature")) : -1;
	}

	public String name()
	{
		return (_entry.containsKey("m_Name")) ? (String) this._entry.get("m_Name") : null;
	}

	public String password()
	{
		return (_entry.containsKey("m_Password")) ? (String) this._entry.get("m_Password") : null;
	}

	public String address()
	{
		return (_entry.containsKey("m_Address")) ? (String) this._entry.get("m_Address") : null;
	}

	public String options()
	{
		return (_entry.containsKey("m_Options")) ? (String) this._entry.get("m_Options") : null;
	}

	public int port()
	{
		return (_entry.containsKey("m_Port")) ? ((Integer)this._entry.get("m_Port")).intValue() : -1;
	}

	public int deviceType()
	{
		return (_entry.containsKey("m_DeviceType")) ? ((Integer)this._entry.get("m_DeviceType")).intValue() : -1;
	}

	public int discoveringState()
	{
		return (_entry.containsKey("m_DiscoveringState")) ? ((Integer)this._entry.get("m_DiscoveringState")).intValue() : -1;
	}

	public int commWay()
	{
		return (_entry.containsKey("m_CommWay")) ? ((Integer)this._entry.get("m_CommWay")).intValue() : -1;
	}

	public String UID()
	{
		return (_entry.containsKey("m_UID")) ? (String) this._entry.get("m_UID") : null;
	}

	public int UIDLength()
	{
		return (_entry.containsKey("m_UIDLength")) ? ((Integer)this._entry.get("m_UIDLength")).intValue() : -1;
	}

	public String MAC()
	{
		return (_entry.containsKey("m_MAC")) ? (String) this._entry.get("m_MAC") : null;
	}

	public int MACLength()
	{
		return (_entry.containsKey("m_MACLength")) ? ((Integer)this._entry.get("m_MACLength")).intValue() : -1;
	}

	public String jid()
	{
		return (_entry.containsKey("jid")) ? (String) this._entry.get("jid") : null;
	}

	/**
	 * Reads the "serverType" key, not "serviceType".
	 */
	public String serviceType()
	{
		return (_entry.containsKey("serverType")) ? (String) this._entry.get("serverType") : null;
	}

	public boolean xmppSupport()
	{
		return (_entry.containsKey("xmppSupport")) ? ((Boolean)this._entry.get("xmppSupport")).booleanValue() : false;
	}

	public int xfOptions()
	{
		return (_entry.containsKey("xfOptions")) ? ((Integer)this._entry.get("xfOptions")).intValue() : -1;
	}

	public int wanIP()
	{
		return (_entry.containsKey("wanIP")) ? ((Integer)this._entry.get("wanIP")).intValue() : -1;
	}

	public int wanAuthPort()
	{
		return (_entry.containsKey("wanAuthPort")) ? ((Integer)this._entry.get("wanAuthPort")).intValue() : -1;
	}

	public int wanAudioPort()
	{
		return (_entry.containsKey("wanAudioPort")) ? ((Integer)this._entry.get("wanAudioPort")).intValue() : -1;
	}

	public int wanVideoPort()
	{
		return (_entry.containsKey("wanVideoPort")) ? ((Integer)this._entry.get("wanVideoPort")).intValue() : -1;
	}

	public long domainHandle()
	{
		// Needs a Long under "DomainHandle"; an Integer stored there throws ClassCastException.
		return (_entry.containsKey("DomainHandle")) ? ((Long)this._entry.get("DomainHandle")).longValue() : -1;
	}

	public int featureOptions()
	{
		return (_entry.containsKey("m_FeatureOptions")) ? ((Integer)this._entry.get("m_FeatureOptions")).intValue() : -1;
	}
	
	public int attr()
	{
		return (_entry.containsKey("m_Attr")) ? ((Integer)this._entry.get("m_Attr")).intValue() : -1;
	}
}

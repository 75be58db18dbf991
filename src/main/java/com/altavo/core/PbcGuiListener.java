/*
 * Callbacks for feature changes and status changes keyed by a pbc handle, plus a yes/no query on
 * whether a feature may start for a domain.
 */
package com.altavo.core;

import java.util.Hashtable;

public interface PbcGuiListener
{
	public void OnFeatureStatusChanged(String psz_domain, long pbcHandle, int feature, Hashtable<String,Object> featureProperties);
	public void OnPBCStatusChanged(long pbcHandle, int error, Hashtable<String,Object> psz_domain);
	public boolean CanFeatureStart(String psz_domain);
}

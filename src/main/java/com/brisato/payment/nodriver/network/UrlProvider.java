/*
 * Supplies primary, backup and check URLs and receives the address NetworkMonitor picks.
 */
package com.brisato.payment.nodriver.network;

public interface UrlProvider {
		
	public String getDomain();
	
	public String getBackupDomain();
	
	public String getCheckUrl();
	
	public void setAddress(String address);	
}

/*
 * Reports whether the network may be used, under a connectivity mode that can be set.
 */
package org.lanravex.providers;

public interface INetworkAvailability {
	public void setConnectivityType(int connectivityMode);

	boolean isNetworkAvailable();
}

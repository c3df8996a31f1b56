/*
 * Receives GPS fixes from the system LocationManager, keeps the latest one and pushes it to
 * observers, chiefly the MapSurface registered in the constructor. Callers register for updates
 * through initLocationListener or startLocationListener and cancel them with stopLocationListener.
 * The started flag, set by start and cleared by stop, also bounds the loop of LocThread, which
 * feeds simulated positions only when debugMode is on.
 */
package org.lanravex;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Observable;

import org.lanravex.objects.MapSurface;
import org.osmdroid.util.GeoPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MLocationListener extends Observable implements LocationListener {
	private static final Logger log = LoggerFactory.getLogger(MLocationListener.class);
	
	private Location lastLocation;
	
	private LocationManager locationManager;
	
	private boolean started;
	/**
	 * False, and nothing in this class sets it, so the constructor registers mapSurface as an
	 * observer and LocThread never starts.
	 */
	private boolean debugMode = false;
	private LocThread locThread;
	private MapSurface mapSurface;
	
	public MLocationListener(Context context, MapSurface mapSurface) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (!debugMode) {
			addObserver(mapSurface);
		}
		this.mapSurface = mapSurface;
	}
	
	public void initLocationListener() {		
		initiate();
	}
	
	public void startLocationListener() {		
		initiate();
		this.started = true;
		
		if (debugMode && locThread == null) {
			locThread = new LocThread();
			locThread.start();
		}
	}
	
	private void initiate() {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
				   2000, //At least every two secs.
				   50.0f, // or every 50 m
				   this);		
	}
	
	void stopLocationListener() {
		locationManager.removeUpdates(this);
		this.started = false;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		log.debug("location changed to " + location);
		lastLocation = location;
		notifyObservers(lastLocation);
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {		
	}

	public Location getLastLocation() {
		return lastLocation;
	}	
	
	/**
	 * Observable.notifyObservers skips all observers unless hasChanged is true; returning true
	 * lets each notifyObservers call here reach them without a setChanged call.
	 */
	public boolean hasChanged() {
		return true;
	}
	
	public boolean isStarted() {
		return started;
	}
	
	class LocThread extends Thread {
		public void run() {
			while (started) {
				try {
					sleep(2000);
					lastLocation = new Location("");
					GeoPoint currentPos = mapSurface.getCurrentPos();
					// E6 values are degrees times a million, so a latitudeE6 of 45500000 becomes
					// 45.5.
					lastLocation.setLongitude(currentPos.getLongitudeE6() / 1E6f);
					lastLocation.setLatitude(currentPos.getLatitudeE6() / 1E6f);
					lastLocation.setAltitude(currentPos.getAltitude() / 1E6f);
					notifyObservers(lastLocation);
				} catch (InterruptedException e) {
					
				}
			}
		}
	}
}

/*
 * Stand-in for Android's java.util.Observable on the test JVM, patched into java.base by the build
 * (--patch-module). On Android, notifyObservers asks hasChanged() whether to notify, so a subclass
 * that overrides hasChanged() to return true notifies on every call, as MapSurface, MapPin,
 * POILabel, TrackObj and MLocationListener do; the JDK's class reads its own flag instead and
 * would notify none of them.
 */
package java.util;

@SuppressWarnings("deprecation")
public class Observable {
	private boolean changed;
	private final Vector<Observer> observers = new Vector<Observer>();

	public synchronized void addObserver(Observer o) {
		if (o == null) {
			throw new NullPointerException();
		}
		if (!observers.contains(o)) {
			observers.addElement(o);
		}
	}

	public synchronized void deleteObserver(Observer o) {
		observers.removeElement(o);
	}

	public void notifyObservers() {
		notifyObservers(null);
	}

	/**
	 * Notifies the observers, the last added first, when hasChanged() says so.
	 */
	public void notifyObservers(Object arg) {
		Object[] snapshot;
		synchronized (this) {
			if (!hasChanged()) {
				return;
			}
			snapshot = observers.toArray();
			clearChanged();
		}
		for (int i = snapshot.length - 1; i >= 0; i--) {
			((Observer) snapshot[i]).update(this, arg);
		}
	}

	public synchronized void deleteObservers() {
		observers.removeAllElements();
	}

	protected synchronized void setChanged() {
		changed = true;
	}

	protected synchronized void clearChanged() {
		changed = false;
	}

	public synchronized boolean hasChanged() {
		return changed;
	}

	public synchronized int countObservers() {
		return observers.size();
	}
}

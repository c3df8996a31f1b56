/*
 * Checked exception for a service reply whose elevation count differs from its batch.
 */
package org.lanravex.providers;

public class ElevSrvException extends Exception {

	private static final long serialVersionUID = 314398741343599827L;

	public ElevSrvException(String message) {
		super(message);
	}
}

package se.elnolia.security.starter;

import java.io.Serializable;

/**
 * Class for wrapping the close connection request
 * 
 *
 */
public class CloseConnectionRequest implements Serializable {
	/**
	 * Generated serial id
	 */
	private static final long serialVersionUID = -2331438498424131512L;
	
}

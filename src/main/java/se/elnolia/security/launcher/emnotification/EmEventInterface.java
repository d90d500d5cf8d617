/*
 * Serializable event record handed to notification listeners, with identifying, timing, text and
 * attached-object accessors.
 */
package se.elnolia.security.launcher.emnotification;

import java.io.Serializable;

public interface EmEventInterface extends Serializable {

	long getSequenceNumber();

	String getType();

	long getTimestamp();

	String getMessage();

	Object getUserData();

	Object getSource();

}

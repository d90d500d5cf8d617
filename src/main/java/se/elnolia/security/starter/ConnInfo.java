package se.elnolia.security.starter;

import java.io.Serializable;

/**
 * The connection information of a running launcher server, stored in its
 * port information file by the ConnInfoHandler.
 */
public class ConnInfo implements Serializable {

	private static final long serialVersionUID = -3064719462530883915L;

	private int port;

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}

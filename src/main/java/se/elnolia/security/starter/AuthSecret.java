package se.elnolia.security.starter;

import java.io.Serializable;

/**
 * Class that wrappes the authentication secret as a byte array.
 * 
 *
 */
public class AuthSecret implements Serializable {
	/**
	 * serial id generated
	 */
	private static final long serialVersionUID = -7022477360019476583L;

	/**
	 * variable for wrapping the secret in byte representation
	 */
	private byte[] secret;

	/**
	 * Constructor that sets the secret
	 * 
	 * @param in - the byte array representation of the secret
	 */
	public AuthSecret(byte[] in){
		secret = new byte[in.length];
		System.arraycopy(in, 0, secret, 0, in.length);
	}

	/**
	 * Method for setting the byte array representation of the
	 * secret
	 * 
	 * @param secret - the secret to be set
	 */
	public void setSecret(final byte[] secret) {
		this.secret = new byte[secret.length];
		System.arraycopy(secret, 0, this.secret, 0, secret.length);
	}

	/**
	 * Method for retrieving the byte array representation of the secret
	 * 
	 * @return the byte array representation of the secret
	 */
	public byte[] getSecret() {
		byte[] secretToReturn = new byte[secret.length];
		System.arraycopy(secret, 0, secretToReturn, 0, secret.length);
		return secretToReturn;
	}
}

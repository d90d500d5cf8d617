package se.elnolia.security.starter;

import java.io.Serializable;

/**
 * Class for wrapping the authentication request
 *
 */
public class AuthRequest implements Serializable{

	/**
	 * generated serial id
	 */
	private static final long serialVersionUID = -6542978842174778703L;

	/**
	 * variable for wrapping the user who started the client
	 */
	private String user = "";

	/**
	 * Constructor that creates the instance given the string representation of the user
	 * 
	 * @param in - the string representation of the user
	 */
	public AuthRequest(String in){
		user = in;
	}

	/**
	 * Method for retrieving the string representation of the user
	 * 
	 * @return - the string representation of the user
	 */
	public String getUser(){
		return user;
	}
}

package se.elnolia.security.starter;

import java.io.Serializable;
import java.util.Properties;

/**
 * Class for wrapping the remote call request
 * 
 *
 */
public class Request implements Serializable {
	/**
	 * Generated serial id
	 */
	private static final long serialVersionUID = -2331438498424131512L;

	/**
	 * Variable for wrapping the method to be invoked
	 */
	private String method = "";
	/**
	 * Variable for wrapping the parameters of the method
	 */
	private Object[] params;
	
	/**
	 * Constructor that sets the method and the parameters
	 * of the invocation
	 * 
	 * @param method - the method to be invoked
	 * @param params - thr parameters of the method
	 */
	public Request(String method, Object[] params) {
		// Copies the array but not its elements. A null argument becomes an empty array, so params
		// is never null after construction.
		this.method = method;
		if(params!=null){
			this.params = new Object[params.length];
			for(int i = 0;i<params.length;i++){
				this.params[i]=params[i];
			}
		} else {
			this.params = new Object[0];
		}
	}

	/**
	 * Method for retrieving the method to be invoked
	 * 
	 * @return the method to be invoked
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * Method for retrieving the parameters of the method
	 * 
	 * @return parameters for the method
	 */
	public Object[] getParams() {
		// An empty list is returned as an empty Properties array. Otherwise a copy is returned, so
		// changing it leaves this request unchanged.
		if(params==null){
			return null;
		} else if(params.length==0){
			return new Properties[0];
		}
		return params.clone();
	}
}

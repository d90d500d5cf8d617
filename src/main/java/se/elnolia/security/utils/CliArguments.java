/*
 * Holds the command-line arguments process-wide in a single enum constant, sorting them into
 * key=value properties, an icon path and an application path.
 */
package se.elnolia.security.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;

public enum CliArguments {
	CLI_ARGUMENTS;
	private ArrayList<String> cliArguments;
	private Properties cliProperties = new Properties();
	private String iconPath=null;

	public void initArguments(String[] argv) {
		// Each call adds to the existing properties without clearing them; toString needs this
		// list, so this method must run first.
		cliArguments = new ArrayList<String>(Arrays.asList(argv));
		for (String arg : cliArguments) {
			if (arg.contains("=")) {
				// Splits only at the first equals sign, so a=b=c stores key a with value b=c.
				String[] keyValue = arg.split("=", 2);
				cliProperties.setProperty(keyValue[0], keyValue.length < 2 ? "" : keyValue[1]);
			} else {
				// The extension check is case-sensitive; when several plain arguments qualify, the
				// last icon and the last applPath win.
				if(isImage(arg)) {
					iconPath = arg;
				}else {
					cliProperties.setProperty("applPath", arg);
				}
			}
		}
	}
	
	public String getIconPath() {
		return iconPath;
	}
	
	public boolean iconPathExist() {
		return (iconPath != null);
	}

	public Properties getProperties() {
		return cliProperties;
	}

	public void setProperty(String key, String value) {
		cliProperties.setProperty(key, value);
	}
	
	public void removeProperties(Collection<String> keys) {
		for(String key : keys) {
			cliProperties.remove(key);
		}
	}
	
	public void removeProperty(String key) {
		cliProperties.remove(key);
	}
	
	@Override
	public String toString() {
		return cliArguments.toString();
	}
	
	private boolean isImage(String fileName) {
		if (fileName.endsWith(".gif") 
				|| fileName.endsWith(".png") 
				|| fileName.endsWith(".jpg") 
				|| fileName.endsWith(".ico")
				|| fileName.endsWith(".bmp")) {
			return true;
		}
		return false;
	}
	
	
}

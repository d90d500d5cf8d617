/*
 * Loads settings from a launcher.properties resource next to the class and returns them as
 * strings, booleans or ints, and set system properties can override them. String values may hold
 * ${name} references, which resolveReferences expands by calling getString again with system
 * properties checked. A resolved file value is stored back, so later lookups skip that work.
 * getInstance builds an instance through a chosen class loader, and the resource is then found
 * relative to the class that loader returns.
 */
package se.elnolia.security.launcher.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.util.Properties;

import se.elnolia.security.utils.EmLogger;

public final class PropertyManager {
  private static final EmLogger LOG = EmLogger.LAUNCHER;

  private Properties properties;

  /**
   * Gets a PropertyManager instance loaded through the given class loader.
   * 
   * @param cl
   *          The classloader
   * @return the instance, or null if it could not be created
   */
  public static PropertyManager getInstance(ClassLoader cl) {
    try {
      @SuppressWarnings("unchecked")
      Class<PropertyManager> c = (Class<PropertyManager>) cl.loadClass("se.elnolia.security.launcher.util.PropertyManager");

      // Runs the public no-arg constructor; any failure, including a loader that cannot find the
      // class, is logged and gives null.
      return c.newInstance();
    } catch (Exception e) {
      LOG.severe("Failed to get PropertyManager instance: " + e.getMessage() + " cause=" + e.getCause());
    }

    // Error loading
    return null;
  }

  public PropertyManager() {
    properties = new Properties();

    InputStream is = getClass().getResourceAsStream("launcher.properties");

    // With no resource, properties stays empty, so each lookup logs and returns null, false or the
    // default.
    if (is == null) {
      LOG.severe("Could not find default launcher properties.");
    } else {
      try {
        properties.load(is);

        is.close();
      } catch (IOException ioe) {
        LOG.severe("Could not find default launcher properties.");
      }
    }
  }

  public String getString(String name, boolean checkSystemProperties) {
    String value = null;
    // A set system property wins over the file; its value is expanded too but never cached.
    if (checkSystemProperties) {
      value = System.getProperty(name);
    }

    if (value == null) {
      value = properties.getProperty(name);

      if (value == null) {
        LOG.severe("Cannot find internal property: " + name);
      } else {
        String resolvedvalue = resolveReferences(value);
        if (!resolvedvalue.equals(value)) {
          // Stores the expanded form so the next lookup of this name does not resolve it again.
          properties.setProperty(name, resolvedvalue);
          value = resolvedvalue;
        }
      }
    } else {
      value = resolveReferences(value);
    }

    return value;
  }

  public boolean getBoolean(String name, boolean checkSystemProperties) {
    boolean value = false;
    if (checkSystemProperties && System.getProperty(name) != null) {
      // Boolean.getBoolean reads the system property again and is true only for "true" in any
      // case, so any other set value gives false without looking at the file.
      value = Boolean.getBoolean(name);
      return value;
    }

    if (properties.getProperty(name) == null) {
      LOG.severe("Cannot find internal property: " + name);
    }

    // parseBoolean(null) is false, so a missing key yields false after the log.
    value = Boolean.parseBoolean(properties.getProperty(name));

    return value;
  }

  public int getInt(String name, boolean checkSystemProperties, int defaultValue) {
    try {
      // A missing key makes getString return null, and parseInt(null) throws
      // NumberFormatException, so the default is returned in that case too.
      return Integer.parseInt(getString(name, checkSystemProperties));
    } catch (NumberFormatException e) {
      LOG.fine("Expected int got something else for property: " + name, e);
    }

    return defaultValue;
  }

  private String resolveReferences(String value) {
    if (value == null) {
      return value;
    }

    StringBuffer sb = new StringBuffer();
    ParsePosition position = new ParsePosition(0);
    // For "${home}/bin" with home=/opt: begin 0, end 6, name "home" appends "/opt", index moves to
    // 7, then "/bin" is appended.
    while (position.getIndex() < value.length()) {
      int begin = value.indexOf("${", position.getIndex());
      if (begin >= 0) {
        sb.append(value.substring(position.getIndex(), begin));

        int end = value.indexOf("}", begin);

        // A "}" cannot sit at begin because "${" is there, so this catches the -1 from a missing
        // closing brace; the value comes back unexpanded.
        if (end <= begin) {
          position.setErrorIndex(begin);
          LOG.warning("Unkown syntax of property value " + value + " " + position);
          return value;
        }

        String name = value.substring(begin + 2, end);
        LOG.finest("Resolving property " + name);

        sb.append(getString(name, true));

        position.setIndex(end + 1);
      } else {
        sb.append(value.substring(position.getIndex()));
        position.setIndex(value.length());
      }
    }

    return sb.toString();
  }

  @Override
  public String toString() {
    String SPACE = "                                                   ";
    final int END = SPACE.length() - 1;
    StringBuilder sb = new StringBuilder();

    for (Object keyObj : properties.keySet()) {
      String key = (String) keyObj;
      // Keys at least END long get no padding; shorter ones are padded up to END so the " = "
      // signs line up.
      int start = key.length() > END ? END : key.length();
      sb.append("     ").append(key).append(SPACE, start, END).append(" = ");
      sb.append(properties.getProperty(key)).append('\n');
    }

    return sb.toString();
  }
}

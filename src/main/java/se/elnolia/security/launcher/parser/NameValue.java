/*
 * Package-private name and value pair, fixed at construction with no setters; either may be null.
 */
package se.elnolia.security.launcher.parser;

class NameValue
{
  NameValue(String name, String value)
  {
    this.name = name;
    this.value = value;
  }
  public String getName()
  {
    return name;
  }
  public String getValue()
  {
    return value;
  }
  private String name;
  private String value;

} // End of class NameValue

/*
 * Mutable holder for one custom application parameter: a name and its value.
 */
package se.elnolia.security.launcher.parser;

public class CustomApplParameters
{
  public String getParameterName()
  {
    return parameterName;
  }
  public void setParameterName(String parameterName)
  {
    this.parameterName = parameterName;
  }
  public String getValue()
  {
    return value;
  }
  public void setValue(String value)
  {
    this.value = value;
  }
  /**
   * Both start empty, so getters return non-null until a setter receives null.
   */
  private String parameterName = "";
  private String value = "";

} // End of class CustomApplParameters

/*
 * Plain holder for a file name, reference name and file path, each defaulting to an empty string;
 * setters store values as given, with no flag recording whether any was set.
 */
package se.elnolia.security.launcher.parser;

public class EmApplicationSee
{
  public String getFileName()
  {
    return fileName;
  }
  public void setFileName(String fileName)
  {
    this.fileName = fileName;
  }
  public String getRefName()
  {
    return refName;
  }
  public void setRefName(String refName)
  {
    this.refName = refName;
  }
  public String getFilePath()
  {
    return filePath;
  }
  public void setFilePath(String filePath)
  {
    this.filePath = filePath;
  }
  private String fileName = "";
  private String refName = "";
  private String filePath = "";

} // End of class EmApplicationSee

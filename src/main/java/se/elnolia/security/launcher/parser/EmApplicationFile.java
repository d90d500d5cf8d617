/*
 * Plain holder for a file's name, product number, revision and path, each starting as an empty
 * string. Unlike EmApplication it keeps no touched flag, so an untouched object looks the same as
 * one set to empty strings.
 */
package se.elnolia.security.launcher.parser;

public class EmApplicationFile
{
  public String getFileName()
  {
    return fileName;
  }
  public void setFileName(String fileName)
  {
    this.fileName = fileName;
  }
  public String getFileProdNo()
  {
    return fileProdNo;
  }
  public void setFileProdNo(String fileProdNo)
  {
    this.fileProdNo = fileProdNo;
  }
  public String getFileRev()
  {
    return fileRev;
  }
  public void setFileRev(String fileRev)
  {
    this.fileRev = fileRev;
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
  private String fileProdNo = "";
  private String fileRev = "";
  private String filePath = "";

} // End of class EmApplicationFile

/*
 * Turns XML configuration text into typed configuration objects through a ParseXml instance. Each
 * getter first checks that text is present, then asks the parser for the attribute lists of every
 * element with one tag name. It copies named attribute values into new objects through
 * getParamValue. Text comes from a constructor or from a setter, and each setter builds a new
 * parser over it. After the no-argument constructor the text is null, so every getter except
 * getEmConfigurationSee throws ParserInputEmptyException until a setter has been called.
 */
package se.elnolia.security.launcher.parser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.xml.sax.InputSource;

import se.elnolia.security.starter.investigator.resource.Resource;

class ConfigurationAccessImpl implements ConfigurationAccess
{
  /**
   * Tag names passed to the parser, each group followed by the attribute names read from that tag;
   * lookups use case-sensitive equality, so these strings must match the XML exactly.
   */
  private static final String CUSTOM_APPL_JAVA_VERSION = "CUSTOM_APPL_JAVA_VERSION";
  private static final String MIN = "MIN";
  private static final String RECOMMENDED = "RECOMMENDED";

  private static final String EM_APPLICATION = "EM_APPLICATION";

  private static final String EM_APPLICATION_CONFIG_FILE = "EM_APPLICATION_CONFIG_FILE";
  private static final String CUSTOM_APPL_INIT_CLASS = "CUSTOM_APPL_INIT_CLASS";
  private static final String CUSTOM_APPL_NAME = "CUSTOM_APPL_NAME";
  private static final String CUSTOM_APPL_PROD_NO = "CUSTOM_APPL_PROD_NO";
  private static final String CUSTOM_APPL_REV = "CUSTOM_APPL_REV";

  private static final String CUSTOM_APPL_PARAMETERS = "CUSTOM_APPL_PARAMETERS";
  private static final String PARAMETERNAME = "PARAMETERNAME";
  private static final String VALUE = "VALUE";

  private static final String EM_APPLICATION_FILE = "EM_APPLICATION_FILE";
  private static final String EM_COMMON_APPLICATION_FILE = "EM_COMMON_APPLICATION_FILE";
  private static final String EM_APPLICATION_SEE = "EM_APPLICATION_SEE";
  private static final String REF_NAME = "REF_NAME";
  private static final String FILE_NAME = "FILE_NAME";
  private static final String FILE_PROD_NO = "FILE_PROD_NO";
  private static final String FILE_REV = "FILE_REV";
  private static final String FILE_PATH = "FILE_PATH";
  private static final String EM_LAUNCHER_FILE = "EM_LAUNCHER_FILE";
  private static final String EM_LAUNCHER_SEE = "EM_LAUNCHER_SEE";

  /**
   * The parser holds the parse results; the text is kept only so checkInput can test it for
   * emptiness.
   */
  private ParseXml itsParser = null;
  private String theFileContent = null;

  public ConfigurationAccessImpl()
    // if no file is given.
  {
    // The text stays null here, so checkInput stops every getter before this parser is used.
    itsParser = new ParseXml(); //Default implementation is even no parse is done
  }

  /**
   * The text is not validated here; emptiness is only caught later, when checkInput runs in a
   * getter.
   */
  public ConfigurationAccessImpl(String theFileContent)
  {
    this.theFileContent = theFileContent;
    itsParser = new ParseXml(new InputSource(new StringReader(theFileContent)));
  }

  /**
   * With partial true, each getter call parses the whole text again and keeps only the requested
   * tag.
   */
  public ConfigurationAccessImpl(String theFileContent, boolean partial)
  {
    this.theFileContent = theFileContent;
    itsParser = new ParseXml(partial, theFileContent);
  }

  /**
   * Scans one element's NameValue attributes for an exact name match and returns the first match's
   * value, or "" when the attribute is absent, so callers never receive null for a missing
   * attribute.
   */
  private String getParamValue(Collection col, String name)
  {
    Iterator iter = col.iterator();
    while(iter.hasNext())
    {
      NameValue ob = (NameValue )iter.next();
      if(ob.getName().equals(name))
      {
        return ob.getValue();
      }
    }
    return "";
  }

  /**
   * Every matching element overwrites both fields, so the last one wins, and a missing attribute
   * resets its field to "". For example, a first element with MIN="1.4" followed by one with only
   * RECOMMENDED leaves min as "". With no matching element, both fields keep their defaults.
   */
  public CustomApplJavaVersion getCustomApplJavaVersion() throws ParserException, ParserInputEmptyException
  {
    if(itsParser == null)
    {
      return new CustomApplJavaVersion();
    }
    checkInput();
    // Each entry is the attribute list of one element occurrence, in document order; an absent tag
    // gives an empty list.
    ArrayList col = (ArrayList)itsParser.parse(CUSTOM_APPL_JAVA_VERSION);
    Iterator iter = col.iterator();
    CustomApplJavaVersion result = new CustomApplJavaVersion();
    while(iter.hasNext())
    {
      Collection parameters = (Collection)iter.next();
      result.setMin(getParamValue(parameters, MIN));
      result.setRecommended(getParamValue(parameters, RECOMMENDED));
    }
    return result;
  } // End of method getCustomApplJavaVersion()

  /**
   * Same last-element-wins rule as getCustomApplJavaVersion, here across four attributes.
   */
  public EmApplication getEmApplication() throws ParserException, ParserInputEmptyException
  {
    if(itsParser == null)
    {
      return new EmApplication();
    }
    checkInput();
    ArrayList col = (ArrayList)itsParser.parse(EM_APPLICATION);
    Iterator iter = col.iterator();
    EmApplication result = new EmApplication();
    while(iter.hasNext())
    {
      Collection parameters = (Collection)iter.next();
      result.setCustomApplInitClass(getParamValue(parameters, CUSTOM_APPL_INIT_CLASS));
      result.setCustomApplName(getParamValue(parameters, CUSTOM_APPL_NAME));
      result.setCustomApplProdNo(getParamValue(parameters, CUSTOM_APPL_PROD_NO));
      result.setCustomApplRev(getParamValue(parameters, CUSTOM_APPL_REV));
    }
    return result;
  } // End of method getEmApplication()

  /**
   * Reads only the product number and revision attributes of the config-file tag, again with the
   * last element winning.
   */
  public EmApplicationConfiguration getEmApplicationConfiguration()
                 throws ParserException, ParserInputEmptyException
  {
    if(itsParser == null)
    {
      return new EmApplicationConfiguration();
    }
    checkInput();
    ArrayList col = (ArrayList)itsParser.parse(EM_APPLICATION_CONFIG_FILE);
    Iterator iter = col.iterator();
    EmApplicationConfiguration result = new EmApplicationConfiguration();
    while(iter.hasNext())
    {
      Collection parameters = (Collection)iter.next();
      result.setCustomApplProdNo(getParamValue(parameters, CUSTOM_APPL_PROD_NO));
      result.setCustomApplRev(getParamValue(parameters, CUSTOM_APPL_REV));
    }
    return result;
  } // End of method getEmApplicationConfiguration()

  /**
   * Unlike the single-object getters, this builds one CustomApplParameters per element, so
   * duplicate parameter names are all kept, in document order.
   */
  public Collection getCustomApplParameters() throws ParserException, ParserInputEmptyException
  {
    if(itsParser == null)
    {
      return new ArrayList();
    }
    checkInput();
    ArrayList col = (ArrayList)itsParser.parse(CUSTOM_APPL_PARAMETERS);
    Iterator iter = col.iterator();
    // The size is only an initial capacity; the list grows for more elements.
    Collection result = new ArrayList(5);
    while(iter.hasNext())
    {
      CustomApplParameters ob = new CustomApplParameters();
      Collection parameters = (Collection)iter.next();
      ob.setParameterName(getParamValue(parameters, PARAMETERNAME));
      ob.setValue(getParamValue(parameters, VALUE));
      result.add(ob);
    }
    return result;
  } // End of method getCustomApplParameters()

  /**
   * One EmApplicationFile per element, each with name, product number, revision and path, missing
   * ones as "".
   */
  public Collection getEmApplicationFile()throws ParserException, ParserInputEmptyException
  {
    if(itsParser == null)
    {
      return new ArrayList();
    }
    checkInput();
    ArrayList col = (ArrayList)itsParser.parse(EM_APPLICATION_FILE);
    Iterator iter = col.iterator();
    Collection result = new ArrayList(10);
    while(iter.hasNext())
    {
      EmApplicationFile ob = new EmApplicationFile();
      Collection parameters = (Collection)iter.next();
      ob.setFileName(getParamValue(parameters, FILE_NAME));
      ob.setFileProdNo(getParamValue(parameters, FILE_PROD_NO));
      ob.setFileRev(getParamValue(parameters, FILE_REV));
      ob.setFilePath(getParamValue(parameters, FILE_PATH));
      result.add(ob);
    }
    return result;
  } // End of method getEmApplicationFile()

  /**
   * The same mapping as getEmApplicationFile, applied to the common-file tag.
   */
  public Collection getEmCommonApplicationFile()throws ParserException, ParserInputEmptyException
  {
    if(itsParser == null)
    {
      return new ArrayList();
    }
    checkInput();
    ArrayList col = (ArrayList)itsParser.parse(EM_COMMON_APPLICATION_FILE);
    Iterator iter = col.iterator();
    Collection result = new ArrayList(10);
    while(iter.hasNext())
    {
      EmApplicationFile ob = new EmApplicationFile();
      Collection parameters = (Collection)iter.next();
      ob.setFileName(getParamValue(parameters, FILE_NAME));
      ob.setFileProdNo(getParamValue(parameters, FILE_PROD_NO));
      ob.setFileRev(getParamValue(parameters, FILE_REV));
      ob.setFilePath(getParamValue(parameters, FILE_PATH));
      result.add(ob);
    }
    return result;
  } // End of method getEmCommonApplicationFile()

  /**
   * One EmApplicationSee per element, carrying reference name, file name and path.
   */
  public Collection getEmApplicationSee()throws ParserException, ParserInputEmptyException
  {
    if(itsParser == null)
    {
      return new ArrayList();
    }
    checkInput();
    ArrayList col = (ArrayList)itsParser.parse(EM_APPLICATION_SEE);
    Iterator iter = col.iterator();
    Collection result = new ArrayList(10);
    while(iter.hasNext())
    {
      EmApplicationSee ob = new EmApplicationSee();
      Collection parameters = (Collection)iter.next();
      ob.setRefName(getParamValue(parameters, REF_NAME));
      ob.setFileName(getParamValue(parameters, FILE_NAME));
      ob.setFilePath(getParamValue(parameters, FILE_PATH));
      result.add(ob);
    }

    return result;
  } // End of method getEmApplicationSee()

  /**
   * Completes a Resource by looking up its file name among the application-file entries. On a
   * match, it copies that entry's product number, revision and path into the resource.
   */
  public Resource getEmConfigurationSee(Resource res) throws ParserException
  {
    if(itsParser == null)
    {
      return null;
    }
    checkInput();

    EmApplicationFile emApplicationFile=null;
    // Reuses getEmApplicationFile, so the same parser mode applies; in partial mode this call
    // parses the text again.
    Collection<EmApplicationFile> col = getEmApplicationFile();
    for (Iterator it = col.iterator(); it.hasNext();)
    {
      emApplicationFile =(EmApplicationFile)it.next();
      // The comparison ignores case and only the first matching entry is used; with no match, res
      // is returned unchanged.
      if (emApplicationFile.getFileName().equalsIgnoreCase(res.getResourceRef().getResourceFileName()))
      {
        res.getResourceRef().setProductNumber(emApplicationFile.getFileProdNo());
        res.getResourceRef().setProductRevision(emApplicationFile.getFileRev());
        res.setResourcePath(emApplicationFile.getFilePath());
        break;
      }
    }
    return res;
  } // End of method getEmConfigurationSee()


  /**
   * Same four-field mapping as getEmApplicationFile, for launcher-file elements.
   */
  public Collection getEmLauncherFile()throws ParserException, ParserInputEmptyException
  {
    if(itsParser == null)
    {
      return new ArrayList();
    }
    checkInput();
    ArrayList col = (ArrayList)itsParser.parse(EM_LAUNCHER_FILE);
    Iterator iter = col.iterator();
    Collection result = new ArrayList(1);
    while(iter.hasNext())
    {
      EmApplicationFile ob = new EmApplicationFile();
      Collection parameters = (Collection)iter.next();
      ob.setFileName(getParamValue(parameters, FILE_NAME));
      ob.setFileProdNo(getParamValue(parameters, FILE_PROD_NO));
      ob.setFileRev(getParamValue(parameters, FILE_REV));
      ob.setFilePath(getParamValue(parameters, FILE_PATH));
      result.add(ob);
    }
    return result;
  } // End of method getEmLauncherFile()


  /**
   * Same three-field mapping as getEmApplicationSee, for launcher reference elements.
   */
  public Collection getEmLauncherSee()throws ParserException, ParserInputEmptyException
  {
    if(itsParser == null)
    {
      return new ArrayList();
    }
    checkInput();
    ArrayList col = (ArrayList)itsParser.parse(EM_LAUNCHER_SEE);
    Iterator iter = col.iterator();
    Collection result = new ArrayList(1);
    while(iter.hasNext())
    {
      EmApplicationSee ob = new EmApplicationSee();
      Collection parameters = (Collection)iter.next();
      ob.setRefName(getParamValue(parameters, REF_NAME));
      ob.setFileName(getParamValue(parameters, FILE_NAME));
      ob.setFilePath(getParamValue(parameters, FILE_PATH));
      result.add(ob);
    }

    return result;
  } // End of method getEmLauncherSee()


  /**
   * Selects whole-document parsing: the first getter parses everything once and later getters read
   * the cached per-tag results. Calling this again drops that cache with the old parser.
   */
  public void setFileContent(String theFileContent) throws ParserInputEmptyException
  {
    // Checked before assignment, so on rejection the previous text and parser remain in use.
    if(theFileContent == null || theFileContent.length() == 0)
    {
      throw new ParserInputEmptyException();
    }
    this.theFileContent = theFileContent;
    itsParser = new ParseXml(new InputSource(new StringReader(theFileContent)));
  } // End of method setFileContent()

  /**
   * Selects per-element parsing: every getter call parses the full text again, keeping only its
   * own tag.
   */
  public void setFileContentForPartialParsing(String theFileContent) throws ParserInputEmptyException
  {
    if(theFileContent == null || theFileContent.length() == 0)
    {
      throw new ParserInputEmptyException();
    }
    this.theFileContent = theFileContent;
    itsParser = new ParseXml(true, theFileContent);
  } // End of method setFileContentForPartialParsing()

  /**
   * Guards every getter against text that was never set, or that was set through a constructor as
   * an empty string.
   */
  private void checkInput() throws ParserInputEmptyException
  {
    if(theFileContent == null || theFileContent.length() == 0)
    {
      throw new ParserInputEmptyException();
    }
  } // End of method checkInput()

} // End of class ConfigurationAccessImpl

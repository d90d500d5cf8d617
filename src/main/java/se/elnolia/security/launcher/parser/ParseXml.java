package se.elnolia.security.launcher.parser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import se.elnolia.security.utils.EmLogger;

/**
 * Collects attribute lists of XML elements by tag name. A full parse is kept and reused; a partial
 * parse is repeated for each requested tag.
 */
class ParseXml
{
  private static String DISALLOW_DOCTYPE = "http://apache.org/xml/features/disallow-doctype-decl";
  private static String ERROR_INFO = "Illegal DOCTYPE tag is detected. Can't parse configuration XML file";
  private static final EmLogger LOG =
                                EmLogger.LAUNCHER;
  MyHandler handler = new MyHandler(); //Parser handler
  SAXParser saxParser; //Instance of the parser
  boolean fileWasParsed = false; //Check if a file was parsed i.e. valid only if false for first parse
  boolean partial; //Shows partial parsing of the file, the input is parsed again for each element
  InputSource inputSourceForTotalParsing; //needed for total parsing only
  String inputForParsing; //Needed only for partial parse, need to send to SAX as a string.

  ParseXml()
  {
    this.fileWasParsed = false; //Means that the file needs to be parsed
    this.partial = false; //No partial parsing
    this.inputForParsing = null; //no input given
  } // End of constructor ParseXml()

  ParseXml(boolean partial, String inputForParsing)
  {
    this.partial = partial; //Can be both true and false depending on the parser
    this.inputForParsing = inputForParsing;
    this.fileWasParsed = false; //Means that the file needs to be parsed
  } // End of constructor ParseXml(partial)

  ParseXml( InputSource inputSourceForTotalParsing)
  {
    this.inputSourceForTotalParsing = inputSourceForTotalParsing;
    this.partial = false;
    this.fileWasParsed = false; //Means that the file needs to be parsed
  } // End of constructor ParseXml()

  /**
   * Returns one attribute list per matching element. An absent tag gives an empty list.
   */
  ArrayList parse(String name) throws ParserException
  {
    if(this.partial)
    { //Try partial and override handler
      // A fresh handler is needed for each call, because partialResult collects matches for one
      // tag only.
      handler = new MyHandler(this.partial);
      try
      {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // With this feature any DOCTYPE declaration fails the parse, so external DTDs and entities
        // are not processed. A factory that does not support the feature fails here, and the error
        // becomes a ParserException.
        factory.setFeature(DISALLOW_DOCTYPE, true);
        saxParser = factory.newSAXParser();
        handler.setElementName(name);
        saxParser.parse(new InputSource(new StringReader(this.inputForParsing)), handler);
        return handler.getResult();
      }
      catch (SAXException e)
      { // Log on info level 
        LOG.info("have SAXException : " + e);
        throw new ParserException(e);
      }
      catch (IOException e)
      { // Log on info level 
        LOG.info("have IOException : " + e);
        throw new ParserException(e);
      }
      catch (ParserConfigurationException e)
      { // Log on info level 
        LOG.info("have ParserConfigurationException : " + e);
        throw new ParserException(e);
      }
      catch (java.lang.NullPointerException e)
      { // Log on info level 
        LOG.info("have NullPointerException : " + e);
        throw new ParserException(ERROR_INFO);
      }
    }
    else
    {
      // The InputSource wraps a reader that can be read only once, so the whole document is parsed
      // a single time and later calls only look up the table.
      if(!fileWasParsed)
      { // If was not parsed before
        parseAll(inputSourceForTotalParsing);
        this.fileWasParsed = true;
      }
    }
    // In full mode this looks up the table filled by parseAll.
    return handler.getElement(name);
  } // End of method parse()

  void parseAll(InputSource inputSource) throws ParserException
  {
    try
    {      
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setFeature(DISALLOW_DOCTYPE, true);
      saxParser = factory.newSAXParser();
      saxParser.parse(inputSource, handler);
    }
    catch (SAXException e)
    { // Log on info level
      LOG.info("have SAXException : " + e);
      throw new ParserException(e);
    }
    catch (IOException e)
    { // Log on info level
      LOG.info("have IOException : " + e);
      throw new ParserException(e);
    }
    catch (ParserConfigurationException e)
    { // Log on info level
      LOG.info("have ParserConfigurationException : " + e);
      throw new ParserException(e);
    }
    catch (java.lang.NullPointerException e)
    { // Log on info level
      LOG.info("have NullPointerException : " + e);
      throw new ParserException(ERROR_INFO);
    }

  } // End of method parseAll()

  /**
   * SAX handler that records only attributes. Text content and nesting are ignored.
   */
  static class MyHandler extends DefaultHandler
  {
    ArrayList partialResult; //for partial parsing only
    Hashtable theParsedFile; // need only for total parsing
    String elementName = null; //Name defined for partial parsing

    public MyHandler()
    {
      theParsedFile = new Hashtable();
    } // End of constructor MyHandler

    MyHandler( boolean partial)
    {
      if(partial)
      {
        partialResult = new ArrayList(20);
      } 
    } // End of constructor MyHandler (partial)

    ArrayList getElement(String name)
    {
      // A tag that never appeared gives a new empty list, not null.
      ArrayList res = (ArrayList)theParsedFile.get(name);
      if(res == null)
      {
        return new ArrayList(20);
      }
      return res;
    }// End of method getElement()

    void setElementName(String elementName)
    {
      this.elementName = elementName;
    }// End of method setElementName()

    public void startDocument()
    {
    }
    
    public void endDocument()
    {
    }
    
    public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException
    {
      ArrayList tmpRes = new ArrayList(10);
      ArrayList elements = null;
      // A null elementName means a full parse, where every element is recorded under its own tag.
      if(this.elementName == null || this.elementName.equals(qName))
      {
        if(attrs != null)
        {
          String aName = "";
          int size = attrs.getLength();
          for(int i = 0; i < size; i++)
          {
            aName = attrs.getLocalName(i); // Attr name
            // The factory here is not namespace-aware, so local names come back empty and the
            // qualified name is used instead.
            if("".equals(aName))
            {
              aName = attrs.getQName(i);
            }
            tmpRes.add(new NameValue(aName, attrs.getValue(i)));
          }
          if(this.elementName == null)
          {
            elements = (ArrayList)theParsedFile.get(qName);
            if(elements == null)
            {
              elements = new ArrayList(20);
            }
            // Each occurrence adds its own list, so the value stored for a tag is a list of
            // attribute lists. For example, two EM_APPLICATION_FILE elements store a list of size
            // 2.
            elements.add(tmpRes);
          }
          else
          {
            partialResult.add(tmpRes);
          } 
        }
      }
      if(this.elementName == null)
      {
        // Stores the same list again each time; the first occurrence of a tag creates the entry.
        theParsedFile.put(qName, elements);
      }
    }// End of method startElement()

    public void endElement(String namespaceURI, String sName, String qName) throws SAXException
    {
    }
    
    public void error(SAXParseException spe) throws SAXException
    {
      // Error generated by the parser
      String errorMsg = "Error in file \"" +
                        spe.getSystemId() + '"' +
                        ", line #" +
                        spe.getLineNumber() +
                        ": " +
                        spe.toString();
      if ("file:H:/xmlTest.xml".equals(spe.getSystemId())) {
    	  throw new SAXException(errorMsg);
      }
    }// End of method error()
    
    /**
     * Warnings are ignored and parsing goes on.
     */
    public void warning(SAXParseException spe)
    {
      // Warning generated by the parser
    }
    
    /**
     * Throwing here stops the parse. A rejected DOCTYPE ends up here and reaches the caller as a
     * ParserException.
     */
    public void fatalError(SAXParseException spe) throws SAXException
    {
      // Error generated by the parser
      String errorMsg = "Fatal Error in file \"" +
                        spe.getSystemId() + '"' +
                        ", line #" +
                        spe.getLineNumber() +
                        ": " +
                        spe.toString();
      throw new SAXException(errorMsg);
    }// End of method fatalError()

    /**
     * Null unless this handler was built for partial parsing.
     */
    ArrayList getResult()
    {
      return partialResult;
    }

  } //End of class MyHandler
  
} // End of class ParseXml

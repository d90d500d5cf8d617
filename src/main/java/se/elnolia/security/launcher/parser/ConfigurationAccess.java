/*
 * Declares read access to a launcher configuration given as XML text. Getters return either one
 * populated object or a collection with one object per matching element. Two setters load the
 * text: one for whole-document parsing, one for per-element parsing. A further method fills in a
 * caller's Resource from that text.
 */
package se.elnolia.security.launcher.parser;

import java.util.Collection;

import se.elnolia.security.starter.investigator.resource.Resource;

public interface ConfigurationAccess
{
  public CustomApplJavaVersion getCustomApplJavaVersion() throws ParserInputEmptyException, ParserException;
  public EmApplication getEmApplication() throws ParserInputEmptyException, ParserException;
  public EmApplicationConfiguration getEmApplicationConfiguration() throws ParserInputEmptyException,
                                                                    ParserException;
  public Collection <CustomApplParameters> getCustomApplParameters() throws ParserInputEmptyException,
                                                                     ParserException;
  public Collection <EmApplicationFile> getEmApplicationFile() throws ParserInputEmptyException, ParserException;
  public Collection <EmApplicationFile> getEmCommonApplicationFile() throws ParserInputEmptyException,
                                                                     ParserException;
  public Collection <EmApplicationSee> getEmApplicationSee() throws ParserInputEmptyException, ParserException;
  public Collection <EmApplicationFile> getEmLauncherFile() throws ParserInputEmptyException, ParserException;
  public Collection <EmApplicationSee> getEmLauncherSee() throws ParserInputEmptyException, ParserException;
  /**
   * The shown implementation rejects null or empty text with ParserInputEmptyException before it
   * replaces any state, and so does setFileContent.
   */
  public void setFileContentForPartialParsing(String theFileContent) throws ParserInputEmptyException;
  public void setFileContent(String theFileContent) throws ParserInputEmptyException;

  /**
   * Unlike the other getters, this takes a Resource and returns it with fields completed from the
   * configuration, and it declares only ParserException.
   */
  public Resource getEmConfigurationSee(Resource res) throws ParserException;

} // End of class ConfigurationAccess

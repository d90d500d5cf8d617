package se.elnolia.security.launcher.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Localizer {

  private static ResourceBundle resource = null;

  /** Key of about string */
  public static final String ABOUT = "about";

  /** Key of downloading string */
  public static final String DOWNLOADING = "downloading";

  /** Key of updating string */
  public static final String UPDATING = "updating";

  /** Key of starting string */
  public static final String STARTING = "starting";

  /** Key of complete string */
  public static final String COMPLETE = "complete";

  /** Key of download failed string */
  public static final String DOWNLOAD_FAILED = "download_failed";

  /** Key of verifying string */
  public static final String VERIFYING = "verifying";

  /** Key of verify failed string */
  public static final String VERIFY_FAILED = "verify_failed";
  
  /** Key of ok string */
  public static final String OK = "ok";
  
  /** Key of error string */
  public static final String ERROR = "error";

  /** Key of connecting string */
  public static final String CONNECTING = "connecting";

  /** Key of failed string */
  public static final String FAILED = "failed";
  
  /** Key of completed string */
  public static final String COMPLETED = "completed";

  /** Key of neaddress title string */
  public static final String NEADDRESS_TITLE = "neaddress_title";

  /** Key of connect string */
  public static final String CONNECT = "connect";

  /** Key of supply ne string */
  public static final String SUPPLY_NE = "supply_ne";

  /** Key of supply bm string */
  public static final String SUPPLY_BM = "supply_bm";

  /** Key of exception dialog title string */
  public static final String EXC_DIALOG_TITLE = "exc_dialog_title";

  /** Key of download string */
  public static final String DOWNLOAD = "download";

  /** Key of verification string */
  public static final String VERIFICATION = "verification";

  /** Key of exception dialog part 1 string */
  public static final String EXC_DIALOG1 = "exc_dialog1";

  /** Key of exception dialog part 2 string */
  public static final String EXC_DIALOG2 = "exc_dialog2";

  /** Key of exception dialog part 3 string */
  public static final String EXC_DIALOG3 = "exc_dialog3";

  /** Key of add mnemonic string */
  public static final String ADD_MNEMONIC = "add_mnemonic";

  /** Key of remove mnemonic string */
  public static final String REMOVE_MNEMONIC = "remove_mnemonic";

  /** Key of favorite mnemonic string */
  public static final String FAVORITE_MNEMONIC = "favorite_mnemonic";
  
  /** Key of connect mnemonic string */
  public static final String CONNECT_MNEMONIC = "connect_mnemonic";

  /** Key of fetching appl config string */
  public static final String FETCHING_APPL_CONFIG = "fetch_appl_config";

  /** Key of address field tooltip string */
  public static final String ADDRESS_FIELD_TOOLTIP = "address_tooltip";
  
  /** Key of name field tooltip string */
  public static final String NAME_FIELD_TOOLTIP = "name_tooltip";
  
  /** Key of comment field tooltip string */
  public static final String COMMENT_FIELD_TOOLTIP = "comment_tooltip";
  
  /** Key of connect button tooltip string */
  public static final String CONNECT_BUTTON_TOOLTIP = "connect_tooltip";
  
  /** Key of launch button tooltip string */
  public static final String LAUNCH_BUTTON_TOOLTIP = "launch_tooltip";
  
  /** Key of about button tooltip string */
  public static final String ABOUT_BUTTON_TOOLTIP = "about_tooltip";
  
  /** Key of add button tooltip string */
  public static final String ADD_BUTTON_TOOLTIP = "add_tooltip";
  
  /** Key of remove button tooltip string */
  public static final String REMOVE_BUTTON_TOOLTIP = "remove_tooltip";
  
  /** Key of set as favorite button tooltip string */
  public static final String FAVORITE_SET_BUTTON_TOOLTIP = "favorite_set_tooltip";
  
  /** Key of unset as favorite button tooltip string */
  public static final String FAVORITE_UNSET_BUTTON_TOOLTIP = "favorite_unset_tooltip";
  
  /** Key of address hint string */
  public static final String ADDRESS_HINT = "address_hint";
  
  /** Key of address string */
  public static final String ADDRESS = "address";
  
  /** Key of name string */
  public static final String NAME = "name";
  
  /** Key of comment string */
  public static final String COMMENT = "comment";
  
  /** Key of type string */
  public static final String TYPE = "type";
  
  /** Key of state string */
  public static final String STATE = "state";
  
  /** Key of favorite string */
  public static final String FAVORITE = "favorite";
  
  /** Key of search string */
  public static final String SEARCH = "search";
  
  /** Key of em apps for string */
  public static final String EM_APPS_FOR = "em_apps_for";
  
  /** Key of launcher rev mismatch string */
  public static final String LAUNCHER_REV_MISMATCH = "launcher_rev_mismatch";
  
  /** Key of applcfg change string */
  public static final String APPL_CFG_CHANGE = "appl_cfg_change";
  
  /** Key of required string */
  public static final String REQUIRED = "required";
  
  /** Key of found string */
  public static final String FOUND = "found";

  /** Key of restart apps string */
  public static final String RESTART_APPS = "restart_msg";
  
  /** Key of invalid ne address string */
  public static final String INVALID_NE_ADDRESS = "inv_ne_address";

  /** Key of could not connect string */
  public static final String COULD_NOT_CONNECT = "could_not_conn";

  /** Key of node socket timeout string */
  public static final String NODE_SOCKET_TIMEOUT = "node_socket_timeout";
  
  /** Key of address invalid or unreachable string */
  public static final String ADDRESS_INVALID_OR_UNREACHABLE = "address_invalid_or_unreachable";
  
  /** Key of to node string */
  public static final String TO_NODE = "to_node";

  /** Key of to download string */
  public static final String TO_DOWNLOAD = "to_dwnl";

  /** Key of missing path string */
  public static final String MISSING_PATH = "missing_path";

  /** Key of missing path to app string */
  public static final String MISSING_PATH_TO_APP = "missing_path_to_app";

  /** Key of instantiation failure string */
  public static final String INSTANTIATION_FAILURE = "instantiation_failure";

  /** Key of ssl error string */
  public static final String SSL_ERROR = "ssl_error";

  /** Key of configuration exception string */
  public static final String CONFIGURATION_EXCEPTION = "configuration_exception";

  /** Key of could not prepare security string */
  public static final String COULD_NOT_PREPARE_SECURITY = "could_not_prepare_security";

  /** Key of download from ill url string */
  public static final String DOWNLOAD_FROM_ILL_URL = "download_from_ill_url";

  /** Key of could not get file string */
  public static final String COULD_NOT_GET_FILE = "could_not_get_file";

  /** Key of file not found string */
  public static final String FILE_NOT_FOUND = "file_not_found";
  
  /** Key of could not create temporary file string */
  public static final String COULD_NOT_CREATE_TEMPF = "could_not_create_tempf"; 

  /** Key of downloaded file string */
  public static final String DOWNLOADED_FILE = "downloaded_file";
  
  /** Key of has mismatching attributes string */
  public static final String HAS_MISMATCHING_ATTRIBUTES = "has_mismatching_attributes";
  
  /** Key of could not store file string */
  public static final String COULD_NOT_STORE_FILE = "could_not_store_file";
  
  /** Key of could not find files string */
  public static final String NOT_FOUND_ALL_FILES  = "could_not_find_files";
  
  /** Key of could not find common files string */
  public static final String NOT_FOUND_ALL_COMMON_FILES  = "could_not_find_common_files";
  
  /** Key of unexpected exception string */
  public static final String UNEXPECTED_EXCEPTION = "unexpected_exception";
  
  /** Key of downloaded launcher mismatch string */
  public static final String DOWNLOADED_LAUNCHER_MISMATCH = "downloaded_launcher_mismatch";
  
  /** Key of invalid conf path string */
  public static final String INVALID_CONF_PATH = "invalid_conf_path";
  
  /** Key of class loading exception string */
  public static final String CLASS_LOADING_EXCEPTION = "class_loading_exception";

  /** Key of may not be called string */
  public static final String MAY_NOT_BE_CALLED = "may_not_be_called";
  
  /** Key of when no application string */
  public static final String WHEN_NO_APPL = "when_no_appl";
  
  /** Key of application cannot start string */
  public static final String APPLICATION_CANNOT_START = "application_cannot_start";
  
  /** Key of revision mismatch string */
  public static final String REVISION_MISMATCH = "revision_mismatch";
  
  /** Key of security setup error string */
  public static final String SECURITY_SETUP_ERROR = "security_setup_error";
  
  /** Key of missing string */
  public static final String MISSING = "missing";
  
  /** Key of cache error string */
  public static final String CACHE_ERROR = "cache_error";
  
  /** Key of invalid address string */
  public static final String INVALID_ADDRESS = "invalid_address";
  
  /** Key of launcher exception string */
  public static final String LAUNCHER_EXCEPTION = "launcher_exception";
  
  /** Key of wrong url string */
  public static final String WRONG_URL = "wrong_url";
  
  /** Key of verification failure string */
  public static final String VERIFICATION_FAILURE = "verification_failure";

  /** Key of fetching credentials string */
  public static final String FETCHING_CREDS = "fetching_credentials";

  /** Key of logging in string */
  public static final String LOGGING_IN = "logging_in";

  /** Key of credentials fetching string */
  public static final String CREDS_FETCHING = "creds_fetching";

  /** Key of logged in string */
  public static final String LOGGED_IN = "logged_in";

  /** Key of login success string */
  public static final String LOGIN_SUCCESS = "login_success";
    
  /** Obtains the localized version of a string
   * @param id The ID of the string to translate
   * @return The localized string for the identifier
   */
  public static String getString(String id) {
    if (resource == null) {
      try {
        resource = ResourceBundle.getBundle("se.elnolia.security.launcher.util.LauncherStrings");
      } catch (MissingResourceException e) {
        resource = ResourceBundle.getBundle("se.elnolia.security.launcher.util.LauncherStrings", Locale.US);
      }
    }
    return resource.getString(id);
  }
}

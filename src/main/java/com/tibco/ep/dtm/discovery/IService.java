package com.tibco.ep.dtm.discovery;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Interface to a discovered service.
 */
public abstract class IService {

  /** The name of the service */
  public static final String SERVICE_NAME_PROPERTY = "name";

  /** The "type" property name. */
  public static final String SERVICE_TYPE_PROPERTY = "type";

  /** The "address" property name. */
  public static final String SERVICE_ADDRESS_PROPERTY = "address";

  /** The type name for a node service. */
  public static final String NODE_SERVICE_TYPE = "node";

  /** The type name for a EP distribution service. */
  public static final String DISTRIBUTION_SERVICE_TYPE = "distribution";

  /** The type name for a EP HTTP/Webserver service. */
  public static final String HTTP_SERVICE_TYPE = "http";

  /** The type name for an event flow service */
  public static final String EVENTFLOW_SERVICE_TYPE = "eventflow";
  
  /** The type name for a liveview service */
  public static final String LIVEVIEW_SERVICE_TYPE = "liveview";

  /** The "applicationName" property name. */
  public static final String APPLICATION_NAME_PROPERTY = "applicationName";
  
  /** The "applicationVersion" property name. */
  public static final String APPLICATION_VERSION_PROPERTY = "applicationVersion";
  
  /** The "applicationDescription" property name. */
  public static final String APPLICATION_DESCRIPTION_PROPERTY = "applicationDescription";
  
  /** The "Last Model Request Time" property name. */
  public static final String LAST_MODEL_REQUEST_TIME_PROPERTY = "Last Model Request Time";
  
  /** The "Public Key" property name. */
  public static final String PUBLIC_KEY_PROPERTY = "Public Key";
  
  /** The "location code" property name, for distribution services. */
  public static final String DISTRIBUTION_LOCATION_CODE_PROPERTY = "location code";

  /** The "Function" property name, for liveview services */
  public static final String LIVEVIEW_FUNCTION_PROPERTY = "Function";
  
  /** 
   * Enumeration of LiveView service function
   */
  public enum LiveViewFunction {
    
    /** The LiveView service function for Event Flow Service and LiveView Service */
    DATA_AND_SERVICE ("Data and Service"),
    
    /** The LiveView service function for LiveView Service only. */
    SERVICE_ONLY ("Service");
    
      /** The string representation of the LiveViewFunction. */
      private final String function;
      
      /**
       * Keeps the display string, not the constant name, so lookups by text must use this value.
       */
      LiveViewFunction(final String function) {this.function = function;}
      
      /**
       * Returns a string representation of the LiveViewFunction.
       *  
       * @return string representation of the LiveViewFunction.
       */
      public String function() {
        return this.function;
      }
      
      /**
       * Returns the display string rather than the enum name, so string concatenation gives "Data
       * and Service" or "Service", never "DATA_AND_SERVICE".
       */
      @Override
      public String toString() {
        return this.function;
      }
      
      
      /**
       * Case-sensitive match against the display strings only. "Service" passes, while
       * "SERVICE_ONLY", "service" and null all return false.
       */
      static boolean validString(final String string) {
        return (string != null) && (string.equals(DATA_AND_SERVICE.function) || string.equals(SERVICE_ONLY.function));
      }
     
  }
  

  /** the separator character in service labels, separates typically the service name from the service type. */
  public static final String SERVICE_NAME_LABEL_SEPARATOR = ".";
  
  /** The maximum length supported for a property name/value */
  public static final int MAXIMUM_PROPERTY_LENGTH = 0xFF;

  
  
  
  /**
   * Get the service name.
   * 
   * @return The service name.
   */
  public abstract String getName();

  /**
   * Get a URI-formatted access address. 
   * Discovery providers should specify accurate access protocols which in turn the generic URI parser.
   * Takes care of parsing. It is expected that:
   * <ul>
   * <li> node services specify <i>dtm-adm</i> for the access protocol,
   * <li> distribution services specify <i>dtm-dist</i> for the access protocol,
   * </ul>
   * However, the dtm URI parser will treat all unrecognised access protocols as <i>dtm</i>, and use default 
   * port values for this access. Expanding the parser to handle other access protocols would allow these
   * to be retrieved directly. Alternatively the parsing layer could be dispensed with altogether.
   * 
   * @return The URI-formatted address, if known.
   */
  public abstract Optional<String> getAddress();
  
  /**
   * Formats a given address as a URI. If the incoming address is blank or already appears to be a URI 
   * it is returned unchanged, otherwise a suitable protocol is added the the address based on the type.
   * <li> node services specify <i>dtm-adm</i> for the access protocol,
   * <li> distribution services specify <i>dtm-dist</i> for the access protocol,
   * <li> http and webservice services prefix the address with the value returned by getType(),
   * <li> all other services specify <i>dtm</i> for the access protocol.
   * 
   * The dtm URI parser will treat all unrecognised access protocols as <i>dtm</i>, and use default
   * port values for this access. Expanding the parser to handle other access protocols would allow these
   * to be retrieved directly. Alternatively the parsing layer could be dispensed with altogether.
   * 
   * @param address other
   * 
   * @return The URI-formatted address
   */
  String formatURI(final String address) {
    // The address must not be null, since isEmpty is called on it. An empty address comes back
    // unchanged and gets no scheme.
    String string = address;
    
    // Any text containing "://" anywhere is taken as already being a URI and is left alone.
    if (!string.isEmpty() && !string.contains("://")) {
      // getType must not return null, because a switch on a null String throws
      // NullPointerException. Cases are matched exactly and case-sensitively.
      final String type = getType();
      String uriType;
      
      switch (type) {
      case NODE_SERVICE_TYPE:
        uriType = "dtm-adm";  break;
        
      case DISTRIBUTION_SERVICE_TYPE:
        uriType = "dtm-dist";  break;
        
      case HTTP_SERVICE_TYPE:
      case "webservice":
        uriType = type;
        break;
      default:
        uriType = "dtm";
      }
          
      string = uriType + "://" + string;
    }

    return string;
  }
  
  /**
   * Get the service type.
   * The following are used by the various well known services:
   * <ul>
   * <li> "node" for a P2P node administration service, 
   * <li> "distribution" for a EventProcessing distribution service. 
   * </ul>
   * @return The service type.
   */
  public abstract String getType();

  /**
   * Get a set of names for the service properties.
   * The <code>Optional</code> will be empty if the service is not reachable.
   * @return The property names.
   * @throws DiscoveryException if the service properties can't be read.
   */
  public abstract Optional<List<String>> getPropertyNames() throws DiscoveryException;

  /**
   * Get the value of a service property by its name.
   * The <code>Optional</code> will contain the value, or be empty if there is no such property.
   * @param name The property name.
   * @return The value.
   * @throws DiscoveryException if the service properties can't be read.
   */
  public abstract Optional<String> getProperty(final String name) throws DiscoveryException;
  
  /**
   * Get a map of the service properties.
   * The <code>Optional</code> will be empty if the service is not reachable.
   * @return The properties.
   * @throws DiscoveryException if the service properties can't be read.
   */
  public abstract Optional<Map<String, String>> getProperties() throws DiscoveryException;
}

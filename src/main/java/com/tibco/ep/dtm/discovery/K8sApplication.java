package com.tibco.ep.dtm.discovery;

/**
 * Class to hold a kubernetes application's name, version and description.
 */
class K8sApplication {

  /** The application name of a service. */
  final String name;
  
  /** The application description of a service. */
  final String description;
  
  /** The application version of a service. */
  final String version;
 
  
  /**
   * Constructor.
   * Creates a K8sApplication instance from the given details.
   * 
   * @param name the application name.
   * @param version the application version.
   * @param description the application description.
   */
  K8sApplication(String name, String version, String description) {
    // All three values are dereferenced in equals, so they are expected to be non-null.
    this.name = name;
    this.version = version;
    this.description = description;
  }
  
  @Override
  public boolean equals(Object obj) {
    // The argument is cast unchecked, so it must be a K8sApplication or null. Null gives false.
    K8sApplication app = (K8sApplication)obj;
    
    return (app != null)
        && this.name.equals(app.name)
        && this.version.equals(app.version)
        && this.description.equals(app.description);
  }
  
  @Override
  public String toString() {
    // For example, this gives "app:1.0:demo".
    return (this.name + ":" + this.version + ":" + this.description);
  }
}

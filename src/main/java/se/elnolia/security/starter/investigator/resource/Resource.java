/*
 * Holds a resource's type, which is fixed at construction, along with a name, a path and a
 * ResourceInfo reference that are filled in later through setters. toString renders all four
 * fields as indented lines under the type, and any field that was never set prints as "null".
 */
package se.elnolia.security.starter.investigator.resource;

public class Resource {
	
	private String resourceType;
	private String resourceName;
	private String resourcePath;
	private ResourceInfo resourceRef;
	
	public Resource(String type) {
		resourceType = type;
	}
	
	public String getResourceType() {
		return resourceType;
	}
	
	public String getResourceName() {
		return resourceName;
	}
	
	public String getResourcePath() {
		return resourcePath;
	}
	
	public ResourceInfo getResourceRef() {
		return resourceRef;
	}
	
	public void setResourceName(String name) {
		resourceName = name;
	}
	
	public void setResourcePath(String path) {
		resourcePath = path;
	}
	
	public void setResourceRef(ResourceInfo ref) {
		resourceRef = ref;
	}
	
	@Override
	public String toString() {
		StringBuilder strB = new StringBuilder("resourceType:");
		strB.append(resourceType);
		strB.append("\n    resourceName:");
		strB.append(resourceName);
		strB.append("\n    resourcePath:");
		strB.append(resourcePath);
		strB.append("\n    resourceRefSee:");
		// Appends the ResourceInfo's own multi-line toString text, so its lines follow straight
		// after this label.
		strB.append(resourceRef);
		return strB.toString();
	}

}

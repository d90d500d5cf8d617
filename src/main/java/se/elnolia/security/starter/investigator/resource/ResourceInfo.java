package se.elnolia.security.starter.investigator.resource;

public class ResourceInfo {

	private String resourceFileName = "";
	private String directoryPath = "";
	private String productNumber = "";
	private String productRevision = "";
	private String directoryFile = "";

	public ResourceInfo(String fileName) {
		resourceFileName = fileName;
	}

	/**
	 * @return the resourceFileName
	 */
	public String getResourceFileName() {
		return resourceFileName;
	}

	/**
	 * @return the directoryPath
	 */
	public String getDirectoryPath() {
		return directoryPath;
	}

	/**
	 * @return the directoryFile
	 */
	public String getDirectoryFile() {
		return directoryFile == null ? "" : directoryFile;
	}

	/**
	 * @return the productNumber
	 */
	public String getProductNumber() {
		return productNumber == null ? "" : productNumber;
	}

	/**
	 * @return the productRevision
	 */
	public String getProductRevision() {
		return productRevision == null ? "" : productRevision;
	}

	/**
	 * @param dirPath
	 *            the directory path
	 */
	public void setDirectoryPath(String dirPath) {
		directoryPath = dirPath;
	}

	/**
	 * @param prodNo
	 *            the productNumber to set
	 */
	public void setProductNumber(String prodNo) {
		productNumber = prodNo;
	}

	/**
	 * @param prodRev
	 *            the productRevision to set
	 */
	public void setProductRevision(String prodRev) {
		productRevision = prodRev;
	}

	/**
	 * @param dirFile
	 *            the directory file to set
	 */
	public void setDirectoryFile(String dirFile) {
		directoryFile = dirFile;
	}

	@Override
	public String toString() {
		StringBuilder strB = new StringBuilder("ResourceInfo");
		strB.append("\n    resourceFile:");
		strB.append(resourceFileName);
		strB.append("\n    directoryPath:");
		strB.append(directoryPath);
		strB.append("\n    directoryFile:");
		strB.append(directoryFile);
		strB.append("\n    productNumber:");
		strB.append(productNumber);
		strB.append("\n    productRevision:");
		strB.append(productRevision);
		return strB.toString();
	}

}

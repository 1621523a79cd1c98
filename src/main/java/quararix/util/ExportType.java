package quararix.util;

/**
 * The file types reports are exported to, with their content type and file extension.
 */
public enum ExportType {
	/**
	 * The extension is given without a leading dot.
	 */
	CSV("text/csv", "csv");

	private final String contentType;

	private final String extension;

	ExportType(String contentType, String extension) {
		this.contentType = contentType;
		this.extension = extension;
	}

	public String getContentType() {
		return contentType;
	}

	public String getExtension() {
		return extension;
	}
}

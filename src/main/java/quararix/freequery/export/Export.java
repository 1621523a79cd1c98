package quararix.freequery.export;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import quararix.freequery.report.SimpleReportBO;
import quararix.util.ExportType;

/**
 * An exporter of reports: writes a report to a stream in the file type it stands for. The export
 * servlet picks one by type, takes the content type and file extension from it and hands it the
 * HTTP request (its parameters are the export's options) and the response stream.
 */
public abstract class Export {

	/**
	 * Its name, lower-cased, is set on the report as its export type.
	 */
	public abstract ExportType getExportType();

	public abstract String getContentType();

	public abstract String getExtension();

	/**
	 * Headers are set before this is called; once output is committed, a failure can only be
	 * logged.
	 */
	public abstract void export(HttpServletRequest request, OutputStream os, SimpleReportBO report) throws IOException;
}

package quararix.freequery.export;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.framework.rmi.RMIServlet;
import quararix.framework.rmi.RMIService;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.report.SimpleReportBO;
import quararix.repository.HibernateUtil;
import quararix.state.StateModule;
import quararix.util.ExportType;

/**
 * Exports a simple report of the caller's session: clientId names it (the session attribute the
 * report is kept under), type the file type (an ExportType, CSV when not given); the other
 * parameters are the exporter's options (CSVExport: delimiter, valueType, codeType, isBOM,
 * ignoreHeader, maxRow, result, mode). The answer is the file, as an attachment named after the
 * report. The session keeps the progress of its last export (attribute "ExportStatus"):
 * action=status answers it as {"retCode":0,"result":{"message":..,"progress":..,"interrupted":..}},
 * action=interrupt stops the export. A failure before the file began answers
 * {"retCode":1,"errorCode":..,"message":..,"detail":..} as /RMIServlet does, for the error the
 * failure began with.
 */
public class ExportServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(ExportServlet.class);

	static final String STATUS = "ExportStatus";

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Before any getParameter, or the parameters would be decoded with the container's default
		// encoding.
		request.setCharacterEncoding("UTF-8");
		StateModule state = StateModule.getInstance();
		state.bind(request);
		try {
			String action = request.getParameter("action");
			if (action != null) {
				// Status and interrupt need no clientId and act on the session's last export.
				ExportStatus status = (ExportStatus) state.getSessionAttribute(STATUS);
				if ("interrupt".equals(action) && status != null)
					status.interrupt();
				answer(response, "{\"retCode\":0,\"result\":" + RMIService.toJSON(status) + "}");
				return;
			}
			String clientId = request.getParameter("clientId");
			Object report = clientId == null ? null : state.getSessionAttribute(clientId);
			if (!(report instanceof SimpleReportBO))
				throw new QuararixException(FreeQueryErrorCode.REPORT_NOT_EXIST).setDetail(clientId);
			String type = request.getParameter("type");
			// An unknown type name throws IllegalArgumentException, answered as an error below.
			Export exporter = exporter(type == null ? ExportType.CSV : ExportType.valueOf(type.toUpperCase()));
			// Replaced before the file starts, so status requests report this export, not an
			// earlier one.
			state.setSessionAttribute(STATUS, new ExportStatus());
			response.setContentType(exporter.getContentType());
			response.setHeader("Content-Disposition", "attachment; filename=\"" + clientId + "."
					+ exporter.getExtension() + "\"");
			((SimpleReportBO) report).setExportType(exporter.getExportType().name().toLowerCase());
			exporter.export(request, response.getOutputStream(), (SimpleReportBO) report);
		} catch (Throwable t) {
			HibernateUtil.rollbackSession();
			// Once bytes reached the client a JSON answer cannot follow; otherwise reset drops the
			// attachment headers first.
			if (response.isCommitted()) {
				log.error("Export failed", t);
			} else {
				response.reset();
				answer(response, RMIServlet.errorAnswer(origin(t)));
			}
		} finally {
			state.unbind();
		}
	}

	private static Export exporter(ExportType type) {
		switch (type) {
		case CSV:
		// Every type gets the CSV exporter.
		default:
			return new CSVExport();
		}
	}

	/**
	 * The QuararixException deepest in the causes (e.g. the licence refusal an SQL_ERROR wraps), or
	 * the error itself.
	 */
	private static Throwable origin(Throwable t) {
		Throwable origin = t;
		// Later matches overwrite earlier ones, so the deepest QuararixException wins; a cause
		// that is its own cause ends the walk.
		for (Throwable c = t; c != null && c.getCause() != c; c = c.getCause()) {
			if (c instanceof QuararixException)
				origin = c;
		}
		return origin;
	}

	private static void answer(HttpServletResponse response, String json) throws IOException {
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(json);
	}
}

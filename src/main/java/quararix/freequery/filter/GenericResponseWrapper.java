/*
 * Routes everything a servlet writes into one caller-supplied stream: getOutputStream makes a
 * single ServletOutputStream on first use that forwards bytes to it, and getWriter layers a
 * character writer over that same stream, so text and bytes end up in the same place. The response
 * status is also recorded locally as it is set, so getStatus can report it after the servlet has
 * run.
 */
package quararix.freequery.filter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response whose body goes to the given stream instead of the client. The content length the
 * servlet sets is dropped, since the body is rewritten.
 */
public class GenericResponseWrapper extends HttpServletResponseWrapper {

	/**
	 * Receives every byte written through the stream or the writer; nothing in this class closes
	 * it.
	 */
	private final OutputStream out;

	private ServletOutputStream stream;

	private PrintWriter writer;

	/**
	 * Starts at 200 and is updated by setStatus, both sendError forms and sendRedirect.
	 */
	private int status = SC_OK;

	public GenericResponseWrapper(HttpServletResponse response, OutputStream out) {
		super(response);
		this.out = out;
	}

	public ServletOutputStream getOutputStream() throws IOException {
		if (stream == null) {
			// Writes go straight through to out, so isReady always answers true and a write
			// listener is ignored.
			stream = new ServletOutputStream() {
				public void write(int b) throws IOException {
					out.write(b);
				}

				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				public boolean isReady() {
					return true;
				}

				public void setWriteListener(WriteListener listener) {
				}
			};
		}
		return stream;
	}

	public PrintWriter getWriter() throws IOException {
		if (writer == null)
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()), true);
		return writer;
	}

	/**
	 * The writer is flushed first so that its buffered characters reach the stream before the
	 * stream itself is flushed.
	 */
	public void flush() throws IOException {
		if (writer != null)
			writer.flush();
		if (stream != null)
			stream.flush();
	}

	/**
	 * This only flushes into out and does not call the wrapped response's flushBuffer.
	 */
	public void flushBuffer() throws IOException {
		flush();
	}

	public void setStatus(int sc) {
		status = sc;
		super.setStatus(sc);
	}

	public void sendError(int sc) throws IOException {
		status = sc;
		super.sendError(sc);
	}

	public void sendError(int sc, String msg) throws IOException {
		status = sc;
		super.sendError(sc, msg);
	}

	public void sendRedirect(String location) throws IOException {
		// A redirect is recorded as 302.
		status = SC_MOVED_TEMPORARILY;
		super.sendRedirect(location);
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Ignored on purpose, so a length for the uncompressed body never reaches the client.
	 */
	public void setContentLength(int len) {
	}

	public void setContentLengthLong(long len) {
	}
}

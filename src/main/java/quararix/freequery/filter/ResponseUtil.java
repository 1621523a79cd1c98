package quararix.freequery.filter;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Rules of the gzipped answer.
 */
public class ResponseUtil {

	/**
	 * The size of a gzip stream of nothing: 10 bytes of header, 2 of empty deflate, 8 of trailer.
	 */
	private static final int EMPTY_GZIPPED_CONTENT_SIZE = 20;

	public static void addGzipHeader(HttpServletResponse response) throws IOException {
		response.setHeader("Content-Encoding", "gzip");
	}

	/**
	 * A body that gzipped nothing is sent empty.
	 */
	public static boolean shouldGzippedBodyBeZero(byte[] compressedBytes, HttpServletRequest request) {
		// Decided by size alone: any 20-byte gzip output counts as gzipped nothing.
		return compressedBytes.length == EMPTY_GZIPPED_CONTENT_SIZE;
	}

	/**
	 * Answers "no content" and "not modified" carry no body.
	 */
	public static boolean shouldBodyBeZero(HttpServletRequest request, int status) {
		// 204 and 304 answers may carry no body under HTTP, whatever the servlet wrote.
		return status == HttpServletResponse.SC_NO_CONTENT || status == HttpServletResponse.SC_NOT_MODIFIED;
	}
}

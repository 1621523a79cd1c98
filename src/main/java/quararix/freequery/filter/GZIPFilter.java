/*
 * Servlet filter that gzips response bodies by running the rest of the chain against a response
 * wrapper that writes into an in-memory GZIP stream, then sets the content length and writes the
 * compressed bytes. When language-bundle caching is on, GET responses for gbk.jsp or for URIs
 * accepted by a registered matcher are stored as compressed bytes. They sit in a static
 * soft-reference cache keyed by URI and query string, and later identical requests are served from
 * it. If the real response is already committed before any output is requested, the wrapper falls
 * back to raw output. Each path, including errors, ends with a DAO commit.
 */
package quararix.freequery.filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quararix.freequery.migrate.ExportLog;
import quararix.oltp.FreeQueryModule;
import quararix.util.StringUtil;

public class GZIPFilter extends Filter {

	/**
	 * Cache key: two keys are equal when the URIs match and the query strings are both null or
	 * equal; hashCode uses the same fields, with a null query string hashing as 0.
	 */
	private static class GZipKey{
		private String uri;
		private String queryString;
		private GZipKey(String uri, String queryString){
			this.uri = uri;
			this.queryString = queryString;
		}
		public int hashCode(){
			return uri.hashCode() * 31 + (queryString == null ? 0 : queryString.hashCode());
		}
		public boolean equals(Object o) {
			GZipKey key = (GZipKey)o;
			return key.uri.equals(uri) && (key.queryString == null ? (queryString == null):key.queryString.equals(queryString));
		}
	}
	/**
	 * Request URI suffixes that bypass compression; doInit replaces the whole array when the init
	 * parameter is set.
	 */
	private String[] excludes = { "index.jsp", "portal.jsp" };
	/**
	 * Static, so shared by every filter instance; a URI is cacheable when any registered matcher
	 * accepts it.
	 */
	private static Set<GZipCacheMatcher> matchers = new HashSet<GZipCacheMatcher>();
	public static void addMatcher(GZipCacheMatcher matcher){
		matchers.add(matcher);
	}


	/**
	 * For example "a.jsp;b.jsp" yields two suffixes; a null or empty parameter keeps the defaults.
	 */
	protected void doInit() throws Exception {
		String strExclude = filterConfig.getInitParameter("IgnoredURISuffix");
		if (!StringUtil.isNullOrEmpty(strExclude)) {
			excludes = strExclude.split(";");
		}
	}

	protected void doDestroy() {
	}

	/**
	 * Values are soft references, so the collector may drop a cached body under memory pressure; a
	 * cleared reference reads as a miss and the page is rebuilt and stored again.
	 */
	private static Map<GZipKey, SoftReference<byte[]>> cacheMap = new ConcurrentHashMap<GZipKey, SoftReference<byte[]>>();
	public void doFilter(HttpServletRequest request,
			final HttpServletResponse response, FilterChain chain)
			throws Exception {
		try {
			// Bypassed requests go down the chain unwrapped and uncompressed.
			if (isExcluded(request) || isIncluded(request)
					|| !acceptsEncoding(request, "gzip")
					|| !isIECompatible(request)) {
				try{
					chain.doFilter(request, response);
				} catch(ServletException e){
					ServletException ex = e;
					// Walks nested ServletException root causes to the innermost one, so an
					// OutOfMemoryError buried several layers deep still triggers a heap dump; the
					// outer exception is rethrown unchanged.
					while(e.getRootCause() instanceof ServletException){
						e = (ServletException)e.getRootCause();
					}
					if(e.getRootCause() instanceof OutOfMemoryError){
						new ExportLog().heapDumpToLog();
					}
					throw ex;
				} catch(OutOfMemoryError er){
					new ExportLog().heapDumpToLog();
					throw er;
				}
				return;
			}
			String uri = request.getRequestURI();
			final boolean isCacheable = StringUtil.isCacheLanguageBundle() && request.getMethod().equals("GET");
			boolean useCache = isCacheable;
			if(isCacheable){
				// gbk.jsp with clearcache=true empties the whole cache and leaves this response
				// uncached; without that parameter gbk.jsp stays cacheable.
				if(uri.endsWith("/gbk.jsp")){
					if("true".equals(request.getParameter("clearcache"))){
						cacheMap.clear();
						useCache = false;
					}
				}
				else{
					useCache = false;
					for(GZipCacheMatcher matcher : matchers){
						if(matcher.match(uri)){
							useCache = true;
							break;
						}
					}
				}
			}
			if(useCache){
				GZipKey key = new GZipKey(uri, request.getQueryString());
				SoftReference<byte[]> ref = cacheMap.get(key);
				// On a hit the stored compressed bytes go out with the gzip header and the chain
				// is not called at all.
				byte[] buff = ref == null ? null : ref.get();
				if(buff != null){
					ResponseUtil.addGzipHeader(response);
					response.getOutputStream().write(buff);
					return;
				}
			}

			final ByteArrayOutputStream compressed = new ByteArrayOutputStream();
			final GZIPOutputStream gzout = new GZIPOutputStream(compressed);
			// added[0] is the wrapper's mode: 0 means no output obtained yet, 1 means gzip mode
			// with the header added and output going to the wrapper built on gzout, 2 means raw
			// mode writing to the real response. A one-element array lets the anonymous class
			// change it.
			final int[] added = new int[1];
			final GenericResponseWrapper wrapper = new GenericResponseWrapper(
					response, gzout) {
				public ServletOutputStream getOutputStream() throws IOException {
					// When the real response was committed before any output was requested,
					// headers can no longer be added, so the wrapper switches to raw mode; once in
					// mode 2 it stays there.
					if ((added[0] == 0 && getResponse().isCommitted()) || added[0] == 2) {
						if (added[0] == 1) {
							gzout.close();
							GZIPInputStream in = new GZIPInputStream(
									new ByteArrayInputStream(compressed
											.toByteArray()));
							compressed.reset();
							byte[] buff = new byte[4096];
							int count;
							while ((count = in.read(buff)) > 0) {
								compressed.write(buff, 0, count);
							}
							in.close();
							added[0] = 2;
							ServletOutputStream o = getResponse()
									.getOutputStream();
							compressed.writeTo(o);
							return o;
						}
						added[0] = 2;
						return getResponse().getOutputStream();
					}

					// The first request for output on an uncommitted response adds the gzip header
					// and enters mode 1.
					if (added[0] == 0) {
						ResponseUtil.addGzipHeader(this);
						added[0] = 1;
					}
					return super.getOutputStream();
				}

				// Same mode switching as getOutputStream, applied to character output.
				public PrintWriter getWriter() throws IOException {
					if ((added[0] == 0 && getResponse().isCommitted()) || added[0] == 2) {
						if (added[0] == 1) {
							gzout.close();
							GZIPInputStream in = new GZIPInputStream(
									new ByteArrayInputStream(compressed
											.toByteArray()));
							compressed.reset();
							byte[] buff = new byte[4096];
							int count;
							while ((count = in.read(buff)) > 0) {
								compressed.write(buff, 0, count);
							}
							in.close();
							added[0] = 2;
							PrintWriter w = getResponse().getWriter();
							w.write(compressed.toString("UTF-8"));
							return w;
						}
						added[0] = 2;
						return getResponse().getWriter();
					}

					if (added[0] == 0) {
						ResponseUtil.addGzipHeader(this);
						added[0] = 1;
					}
					return super.getWriter();
				}
			};
			// Same root-cause unwrapping and heap dump as the bypass path.
			try{
				chain.doFilter(request, wrapper);
			} catch(ServletException e){
				ServletException ex = e;
				while(e.getRootCause() instanceof ServletException){
					e = (ServletException)e.getRootCause();
				}
				if(e.getRootCause() instanceof OutOfMemoryError){
					new ExportLog().heapDumpToLog();
				}
				throw ex;
			} catch(OutOfMemoryError er){
				new ExportLog().heapDumpToLog();
				throw er;
			}
			// Flushing and then closing gzout writes the GZIP trailer; reading compressed before
			// close would give an incomplete stream.
			wrapper.flush();
			gzout.close();
			int statusCode = wrapper.getStatus();
			byte[] compressedBytes = compressed.toByteArray();
			boolean shouldGzippedBodyBeZero = ResponseUtil
					.shouldGzippedBodyBeZero(compressedBytes, request);
			boolean shouldBodyBeZero = ResponseUtil.shouldBodyBeZero(request,
					wrapper.getStatus());
			// Either ResponseUtil check empties the body, so the content length set next becomes
			// 0.
			if (shouldGzippedBodyBeZero || shouldBodyBeZero) {
				compressedBytes = new byte[0];
			}
			response.setContentLength(compressedBytes.length);
			// Compressed bytes are written only when the wrapper stayed in gzip mode (state 1) and
			// the header is present. In raw mode the body has already gone out directly, and a 404
			// is not cached.
			if (added[0] == 1
					&& response.containsHeader("Content-Encoding")) {
				// The stored value is compressedBytes as finally chosen, which may be empty after
				// the zero-body checks, under a key equal to the lookup key above.
				if(useCache && statusCode != HttpServletResponse.SC_NOT_FOUND){
					GZipKey key = new GZipKey(uri, request.getQueryString());
					cacheMap.put(key, new SoftReference<byte[]>(compressedBytes));
				}
				response.getOutputStream().write(compressedBytes);
			}
		} finally {
			// Runs after cache hits, bypassed requests and rethrown errors alike.
			FreeQueryModule.getInstance().getDaoModule().doCommit();
		}
	}

	private boolean isExcluded(HttpServletRequest request) {
		// For example "/app/index.jsp" ends with "index.jsp" and is excluded.
		for (int i = 0; i < excludes.length; i++) {
			if (request.getRequestURI().endsWith(excludes[i]))
				return true;
		}
		return false;
	}

	private boolean isIECompatible(HttpServletRequest request) {
		String agent = request.getHeader("User-Agent");
		// Only an agent containing "MSIE 6.0" after its first character is rejected; a missing
		// header counts as compatible.
		if (agent != null && agent.indexOf("MSIE 6.0") > 0)
			return false;
		return true;
	}

	protected boolean acceptsGzipEncoding(HttpServletRequest request) {
		// Substring test, so "gzip, deflate" is accepted and a missing header returns false.
		String ae = request.getHeader("Accept-Encoding");
		if (ae != null && ae.indexOf("gzip") != -1)
			return true;
		return false;
	}
}

/*
 * Adapts the servlet filter lifecycle to HTTP-typed hooks. The public lifecycle methods are final
 * and delegate to the protected doInit, doDestroy and doFilter that subclasses implement, so a
 * subclass never handles raw servlet types.
 */
package quararix.freequery.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the HTTP filters: keeps the filter configuration and hands HTTP requests to the
 * subclass.
 */
public abstract class Filter implements javax.servlet.Filter {

	protected FilterConfig filterConfig;

	/**
	 * The config is stored before doInit runs, so doInit can read it; any exception from doInit is
	 * wrapped in a ServletException.
	 */
	public final void init(FilterConfig config) throws ServletException {
		filterConfig = config;
		try {
			doInit();
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	public final void destroy() {
		doDestroy();
	}

	public final void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		try {
			doFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
		} catch (IOException | ServletException | RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	protected abstract void doInit() throws Exception;

	protected abstract void doDestroy();

	protected abstract void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws Exception;

	/**
	 * Whether the request is an include of another resource.
	 */
	protected boolean isIncluded(HttpServletRequest request) {
		// The container sets this attribute while a RequestDispatcher include is in progress.
		return request.getAttribute("javax.servlet.include.request_uri") != null;
	}

	protected boolean acceptsEncoding(HttpServletRequest request, String name) {
		String header = request.getHeader("Accept-Encoding");
		// This is a substring test, so a name also matches inside any longer token of the header.
		return header != null && header.indexOf(name) != -1;
	}
}

/*
 * Wraps a TapestryFilter and hands it a servlet context whose getContextPath is answered by this
 * class. init builds a dynamic proxy over the real context, then a FilterConfig that returns the
 * proxy and passes the filter name and init parameters through. doFilter and destroy delegate
 * directly, so init must run first for the wrapped filter to be set up.
 */
package com.ralreza.web.tapestry.internal;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.tapestry5.SymbolConstants;
import org.apache.tapestry5.TapestryFilter;

/**
 * Runs the Tapestry filter in the web admin's Servlet 2.4 container, whose servlet context has no
 * getContextPath (Servlet 2.5) that the Tapestry filter reads on start: the context path is taken
 * from the context parameter named after Tapestry's own symbol (tapestry.context-path).
 */
public class ContextPathFilter implements Filter {

    private final TapestryFilter _filter = new TapestryFilter();

    public void init(final FilterConfig config) throws ServletException {
        final ServletContext context = config.getServletContext();
        // The proxy implements only ServletContext, so the filter sees the same interface it would
        // get from the container.
        final ServletContext withPath = (ServletContext) Proxy.newProxyInstance(
                ServletContext.class.getClassLoader(), new Class<?>[] {ServletContext.class},
                (proxy, method, args) -> {
                    // Only this method is replaced and every other call goes to the real context;
                    // if the parameter is missing, the path is null.
                    if ("getContextPath".equals(method.getName())) {
                        return context.getInitParameter(SymbolConstants.CONTEXT_PATH);
                    }
                    try {
                        // Reflection wraps exceptions from the real method in
                        // InvocationTargetException; rethrowing the cause lets the filter see the
                        // original exception.
                        return method.invoke(context, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        _filter.init(new FilterConfig() {
            public String getFilterName() {
                return config.getFilterName();
            }

            public ServletContext getServletContext() {
                return withPath;
            }

            public String getInitParameter(String name) {
                return config.getInitParameter(name);
            }

            public Enumeration getInitParameterNames() {
                return config.getInitParameterNames();
            }
        });
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        _filter.doFilter(request, response, chain);
    }

    public void destroy() {
        _filter.destroy();
    }
}

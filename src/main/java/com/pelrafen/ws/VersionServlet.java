package com.pelrafen.ws;

import com.pelrafen.AppCore;
import com.pelrafen.itvclient.model.Configuration;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionServlet 
                extends GenericServlet {

	private Logger log = LoggerFactory.getLogger(VersionServlet.class);

    /**
     * The servlet holds no resources, so these lifecycle hooks do nothing.
     */
    public void init() throws ServletException {
    
    }

    public void destroy() {
        
    }

    public void service(ServletRequest request, ServletResponse response)
                            throws ServletException, IOException {
        
        Configuration cfg = AppCore.getInstance().getConfiguration();
        StringBuilder text = new StringBuilder();
        if((cfg == null) || "0.0.0.0".equals(cfg.getVersion())) {
        	// If the init parameter is absent, getInitParameter returns null and StringBuilder
        	// appends the text "null".
        	text.append(getServletConfig().getInitParameter("version"));
        } else {
        	text.append( cfg.getProduct() ).append('/').append(cfg.getVersion());        
        }
        PrintWriter out = response.getWriter();
        response.setContentType("text/plain");
        out.println(text.toString());
    }
}

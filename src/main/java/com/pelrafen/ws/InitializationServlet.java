/*
 * Starts the application when the servlet container initializes this servlet; it does not serve
 * requests. It loads database settings from a classpath properties file and overrides the
 * connection fields from an environment connection string when one is set. It then runs the
 * database script, creates the MyBatis connection factory, builds the application configuration
 * and core, and attaches a counter controller as a listener. These steps must run in this order,
 * because later steps read the properties and singletons that earlier ones fill in. destroy shuts
 * the core down.
 */
package com.pelrafen.ws;

import com.pelrafen.AppCfg;
import com.pelrafen.AppCore;
import com.pelrafen.counter.Controller;
import com.pelrafen.dao.ConnectionFactory;
import com.pelrafen.db.DbUpdater;
import com.pelrafen.db.MsSqlCs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.logging.LogFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application initialization.
 */
public class InitializationServlet extends GenericServlet {

    private Logger log = LoggerFactory.getLogger(InitializationServlet.class);

    /**
     * Runs once at startup. Any exception thrown here, such as an unparsable init parameter, makes
     * servlet initialization fail.
     */
    public void init() throws ServletException {
        // Switches MyBatis logging to SLF4J before the connection factory at the end of init
        // configures MyBatis.
        LogFactory.useSlf4jLogging();

        // These classpath values are the defaults; the environment connection string below
        // replaces the host, port, credentials and URLs.
        Properties dbProps = loadProperties("com/pelrafen/db/db.properties");
        String sCs = System.getenv("AXXON_JAVA_CS");
        // Logs only whether the variable is set, because the connection string contains the
        // password.
        log.debug("Getting connection string from environment: " + (sCs != null ? "set" : "not set"));
        if (sCs != null) {
            MsSqlCs cs = MsSqlCs.parse(sCs);
            log.debug(cs.toString());
            dbProps.setProperty("database.host", cs.getHost());
            dbProps.setProperty("database.port", Integer.toString(cs.getPort()));
            dbProps.setProperty("database.username", cs.getLogin());
            dbProps.setProperty("database.password", cs.getPassword());
            dbProps.setProperty("database.url.base", "jdbc:jtds:sqlserver://" + cs.getHost() +
                    (StringUtils.isEmpty(cs.getInstance())?"":";instance=" + cs.getInstance()) +
                    (cs.isUseSso() ? ";useNTLMv2=true" : "")
            );
            dbProps.setProperty("database.url", "jdbc:jtds:sqlserver://" + cs.getHost() + "/web2" +
                    (StringUtils.isEmpty(cs.getInstance())?"":";instance=" + cs.getInstance()) +
                    (cs.isUseSso() ? ";useNTLMv2=true" : "")
            );
            // Log the settings without the password
            Properties loggedProps = new Properties();
            // Copies the settings into a separate object so that masking the password for the log
            // leaves dbProps unchanged.
            loggedProps.putAll(dbProps);
            loggedProps.setProperty("database.password", "***");
            log.debug(loggedProps.toString());
        }

        try {
            // Runs the Ant database script with the final properties. A failure is only logged,
            // and startup continues with the same settings.
            DbUpdater.executeAntProject("com/pelrafen/db/db_script.xml", dbProps);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error in database configuration", e);
        }

        // The MyBatis XML config is a classpath resource named by the "mybatis.cfg" init
        // parameter; "mybatis.env" selects its environment, and dbProps fills its placeholders.
        ConnectionFactory.initInstance(
        Thread.currentThread().getContextClassLoader().getResourceAsStream(getServletConfig().getInitParameter("mybatis.cfg")),
        getServletConfig().getInitParameter("mybatis.env"),
        dbProps);
        AppCfg cfg = new AppCfg("", getServletConfig(), getServletContext());
        // Development mode only when the variable equals "true" ignoring case; lowerCase of an
        // unset (null) variable stays null, so unset or any other value means production.
        cfg.setApnsDevelopment("true".equals(StringUtils.lowerCase(System.getenv("AXXON_JAVA_APNS_DEVELOPMENT"), Locale.ENGLISH)));
         log.debug("APNS certificate type: " + (cfg.isApnsDevelopment() ? "development" : "production"));
        // Must run before any AppCore.getInstance call, including the one on the next lines and in
        // destroy.
        AppCore.initInstance(cfg);
        // rays must hold at least three comma-separated integers and areas at least two values.
        // StringUtils.split drops empty tokens, so "10,,20" yields only two elements. A missing
        // parameter or too few values throws, and initialization fails.
        String[] rays = StringUtils.split(getServletConfig().getInitParameter("com.pelrafen.counter.rays"), ",");
        String[] areas = StringUtils.split(getServletConfig().getInitParameter("com.pelrafen.counter.areas"), ",");
        // The controller gets the three ray integers, the two area strings, and maxdelay and
        // fuzzytreshold parsed as longs.
        AppCore.getInstance().addListener(new Controller(new Controller.Configuration(Integer.parseInt(rays[0]),
                Integer.parseInt(rays[1]), Integer.parseInt(rays[2]), areas[0], areas[1],
                Long.parseLong(getServletConfig().getInitParameter("com.pelrafen.counter.maxdelay")),
                Long.parseLong(getServletConfig().getInitParameter("com.pelrafen.counter.fuzzytreshold")))));
    }

    public void destroy() {
        AppCore.getInstance().shutdown();
    }

    /**
     * Not meant to serve requests; always fails.
     *
     * @param request  not used
     * @param response not used
     */
    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        // Every request fails with a ServletException; the servlet exists only for its init and
        // destroy hooks.
        throw new ServletException();
    }

    /**
     * Reads a classpath properties file. On any failure, including a missing resource (the null
     * stream makes load throw), it logs the error and returns null.
     */
    private Properties loadProperties(String path) {
        try {
            Properties prop = new Properties();
            InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
            prop.load(in);
            in.close();
            return prop;
        } catch (Exception e) {
            this.log.error("Couldn't read properties from classpath", e);
        }
        return null;
    }

}

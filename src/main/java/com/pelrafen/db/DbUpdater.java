package com.pelrafen.db;

import java.net.URL;
import java.util.Map;
import java.util.Properties;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Brings the database up to date by running an Ant project from the classpath.
 */
public class DbUpdater {

    /**
     * Runs the default target of the Ant project in the given classpath resource, with props as
     * user properties. Without props the project's own defaults apply. Failures reach the caller.
     */
    public static void executeAntProject(String resource, Properties props) {
        URL url = Thread.currentThread().getContextClassLoader().getResource(resource);
        if (url == null) {
            throw new IllegalArgumentException("No such resource: " + resource);
        }
        Project project = new Project();
        DefaultLogger logger = new DefaultLogger();
        logger.setOutputPrintStream(System.out);
        logger.setErrorPrintStream(System.err);
        logger.setMessageOutputLevel(Project.MSG_INFO);
        project.addBuildListener(logger);
        if (props != null) {
            for (Map.Entry<Object, Object> e : props.entrySet()) {
                project.setUserProperty(e.getKey().toString(), e.getValue().toString());
            }
        }
        project.init();
        // A project read from a URL has no folder of its own; relative paths start here.
        project.setBasedir(System.getProperty("user.dir"));
        ProjectHelper helper = ProjectHelper.getProjectHelper();
        project.addReference(ProjectHelper.PROJECTHELPER_REFERENCE, helper);
        helper.parse(project, url);
        project.executeTarget(project.getDefaultTarget());
    }
}

package com.lanvebex.vplm.config.util;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import matrix.db.Context;

/**
 * A job that runs one function of a server program with named parameters, in the caller's session.
 * A program is a class with a public no-argument constructor; its function is a public method
 * taking (Context, Map&lt;String,Object&gt;).
 */
public class ConfigJob {

    /** The programs a job can run, by program name. */
    private static final Map<String, String> PROGRAMS = Map.of(
        "ConfigurationSaveDependencies", "com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesDependencies");

    private final String program;
    private final String function;
    private final Map<String, Object> parameters;
    private String title;
    private String description;

    public ConfigJob(String program, String function, Map<String, Object> parameters) {
        this.program = program;
        this.function = function;
        this.parameters = parameters;
    }

    /** Runs the function and returns the job's name (its title, else its program and function). */
    public Object run(Context context) throws Exception {
        String name = title != null ? title : program + "." + function;
        ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigJob.run " + name + (description != null ? " : " + description : ""));
        try {
            String className = PROGRAMS.get(program);
            if (className == null) throw new Exception("Unknown job program " + program);
            Object instance = Class.forName(className).getConstructor().newInstance();
            instance.getClass().getMethod(function, Context.class, Map.class).invoke(instance, context, parameters);
            return name;
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        } finally {
            ConfigTrace.TraceOut("ConfigExpressionModeler");
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

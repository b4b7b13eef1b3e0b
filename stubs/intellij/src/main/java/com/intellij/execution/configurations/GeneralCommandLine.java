// Stand-in for the IDE's com.intellij.execution.configurations.GeneralCommandLine: an executable
// with its parameters, work directory and output charset, started with ProcessBuilder.
package com.intellij.execution.configurations;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class GeneralCommandLine {
    private String exePath;
    private final List<String> parameters = new ArrayList<>();
    private File workDirectory;
    private Charset charset = Charset.defaultCharset();

    public GeneralCommandLine withWorkDirectory(String path) {
        workDirectory = path == null ? null : new File(path);
        return this;
    }

    public void setExePath(String exePath) {
        this.exePath = exePath;
    }

    public void addParameter(String parameter) {
        parameters.add(parameter);
    }

    public GeneralCommandLine withCharset(Charset charset) {
        this.charset = charset;
        return this;
    }

    public Charset getCharset() {
        return charset;
    }

    public String getCommandLineString() {
        // Parameters are joined as they are, so one holding a space reads as two; the IDE's class
        // quotes such parameters.
        return exePath + (parameters.isEmpty() ? "" : " " + String.join(" ", parameters));
    }

    /** Starts the process (used by KillableColoredProcessHandler). */
    public Process createProcess() throws IOException {
        List<String> command = new ArrayList<>();
        command.add(exePath);
        command.addAll(parameters);
        return new ProcessBuilder(command).directory(workDirectory).start();
    }
}

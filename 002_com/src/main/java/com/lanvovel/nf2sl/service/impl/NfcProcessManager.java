/*
 * Runs configured command lines to start, stop, restart and query an external server process.
 * Start and restart first check the license, then run their command with the given environment
 * variables. If that command fails, they run the stop command and rethrow the failure. Status runs
 * its command, reads both output streams on separate readers and pulls a process id from standard
 * output. Every public operation is synchronized on the instance, so only one command runs at a
 * time.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dto.SvrEnvVariable;
import com.lanvovel.nf2sl.service.INfcProcessManager;
import com.lanvovel.nf2sl.service.exception.ExecutionException;
import com.lanvovel.nf2sl.service.exception.LicenseException;
import com.lanvovel.nf2sl.service.util.IOUtils;
import com.lanvovel.nf2sl.service.util.StreamConsumer;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class NfcProcessManager implements INfcProcessManager {
    
    private static final Log log = LogFactory.getLog(NfcProcessManager.class);

    /**
     * Matches text such as "(PID: 4321)" and captures the digits, here 4321.
     */
    private static final Pattern PID_PATTERN = Pattern.compile("\\(PID: (\\d+)\\)");
    
    private String startCmd;
    private String stopCmd;
    private String restartCmd;
    private String statusCmd;

    
    @Override
    public synchronized void start(List<SvrEnvVariable> envVars) throws ExecutionException {
        checkLicense();
        try {
            exec(startCmd, envVars);
        }
        catch (Exception e) {
            // Any exception from the start command triggers the stop command before the original
            // exception reaches the caller.
            stop();
            throw e;
        }
    }

    @Override
    public synchronized void stop() throws ExecutionException {
        // A null list makes getEnvVariables return null, so the stop command inherits this
        // process's environment.
        exec(stopCmd, null);
    }

    @Override
    public synchronized void restart(List<SvrEnvVariable> envVars) throws ExecutionException {
        checkLicense();
        try {
            exec(restartCmd, envVars);
        }
        catch (Exception e) {
            stop();
            throw e;
        }
    }

    private synchronized void exec(String cmd, List<SvrEnvVariable> envVars) throws ExecutionException {
        try {
            // Runtime.exec splits the command string on whitespace. A non-null environment array
            // replaces the inherited environment rather than adding to it.
            Process p = Runtime.getRuntime().exec(cmd, getEnvVariables(envVars));
            String out = IOUtils.readProcessOutput(p, null);
            if (log.isDebugEnabled()) log.debug("Success: " + out);
        }
        catch (IOException e) {
            throw new ExecutionException("Error during executing the command: " + e.getMessage(), e);
        }
    }

    private static String[] getEnvVariables(List<SvrEnvVariable> envVars) {
        // A null or empty list gives null, which makes the child process inherit the current
        // environment.
        if (CollectionUtils.isEmpty(envVars)) return null;
        String[] vars = new String[envVars.size()];
        int i = 0;
        for (SvrEnvVariable envVar : envVars)
            vars[i++] = envVar.toString();
        return vars;
    }

    @Override
    public synchronized int status() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(statusCmd);
            StreamConsumer stdout = new StreamConsumer(process.getInputStream(), "STDOUT");
            StreamConsumer stderr = new StreamConsumer(process.getErrorStream(), "STDERR");
            // Both streams are read at once so that the child cannot stall on a full pipe.
            stdout.start();
            stderr.start();
            IOUtils.waitForProcess(process, 5000); // 5 sec
            IOUtils.waitFor(stdout, 2000); // 2 sec
            IOUtils.waitFor(stderr, 2000); // 2 sec
            
            String output = stdout.getValue();
            if (output != null) {
                log.debug("NFO server status: " + stdout.getValue());
                // For output "running (PID: 4321)" this returns 4321. Output with no match, a null
                // value, or digits too large for an int all give -1.
                Matcher m = PID_PATTERN.matcher(output);
                if (m.find()) {
                    String pid = m.group(1);
                    return Integer.parseInt(pid);
                }
                return -1;
            }
            else return -1;
        }
        catch (Exception e) {
            log.warn(statusCmd + " execution failed ", e);
            return -1;
        }
        finally {
            // Destroying the process in finally ends the status command even after a timeout or
            // failure.
            if (process != null) process.destroy();
        }
    }
    
    private void checkLicense() throws LicenseException {
        // Only the exception from getLicense matters here; the returned license is discarded.
        LicenseService.getInstance().getLicense();    
    }

    
    @Required
    public void setStartCmd(String startCmd) {
        this.startCmd = startCmd;
    }
    
    @Required
    public void setStopCmd(String stopCmd) {
        this.stopCmd = stopCmd;
    }
    
    @Required
    public void setRestartCmd(String restartCmd) {
        this.restartCmd = restartCmd;
    }
    
    @Required
    public void setStatusCmd(String statusCmd) {
        this.statusCmd = statusCmd;
    }
}

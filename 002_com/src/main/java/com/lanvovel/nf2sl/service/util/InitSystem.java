/*
 * Chooses the command-line tool that controls a named service and builds an unstarted
 * ProcessBuilder for one action on it. The constants differ only in their executable and the order
 * of the arguments. A caller picks a constant and then starts the builder it returns.
 */
package com.lanvovel.nf2sl.service.util;

import java.util.List;

public enum InitSystem {
    SYSTEMD("systemctl") {
        @Override
        public ProcessBuilder processBuilder(String serviceName, String action) {
            return new ProcessBuilder(List.of(command, action, serviceName));
        }
    },
    OPENRC("rc-service") {
        @Override
        public ProcessBuilder processBuilder(String serviceName, String action) {
            return new ProcessBuilder(List.of(command, serviceName, action));
        }
    },
    OTHER_LINUX("service") {
        @Override
        public ProcessBuilder processBuilder(String serviceName, String action) {
            return new ProcessBuilder(List.of(command, serviceName, action));
        }
    },
    WIN_SERVICE("sc") {
        @Override
        public ProcessBuilder processBuilder(String serviceName, String action) {
            return new ProcessBuilder(List.of(command, action, serviceName));
        }
    };

    protected final String command;

    InitSystem(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    /**
     * Puts the action before the name for systemctl and sc, and after it for rc-service and
     * service. For example, action "start" on "web" gives systemctl start web but rc-service web
     * start.
     */
    public abstract ProcessBuilder processBuilder(String serviceName, String action);
}

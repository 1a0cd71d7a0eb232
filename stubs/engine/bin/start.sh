#!/bin/bash
# Stand-in for the flow engine's start command (not the engine): launches the stand-in in the
# background and returns.
# Usage: start.sh [PID_FILE [CONTROLLER_PORT [CONFIG_PORT]]]
# Environment: ENGINE_PID_FILE, ENGINE_CONTROLLER_PORT (20047), ENGINE_CONFIG_PORT (20048),
# ENGINE_HOST (127.0.0.1), ENGINE_ID, ENGINE_LOG (log file), ENGINE_NF_PORTS (UDP ports, comma
# separated), ENGINE_MODULE_READER, ENGINE_MODULE_DIRS and ENGINE_MIB_DIRS (colon separated),
# ENGINE_CLASSPATH, JAVA.
ENGINE_HOME=$(cd "$(dirname "$0")/.." && pwd)
PID_FILE=${1:-${ENGINE_PID_FILE:-$ENGINE_HOME/target/flow-engine-stub.pid}}
CONTROLLER_PORT=${2:-${ENGINE_CONTROLLER_PORT:-20047}}
CONFIG_PORT=${3:-${ENGINE_CONFIG_PORT:-20048}}
LOG=${ENGINE_LOG:-${PID_FILE%.pid}.log}
JAVA=${JAVA:-${JAVA_HOME:+$JAVA_HOME/bin/}java}

if "$(dirname "$0")/status.sh" "$PID_FILE" >/dev/null; then
    echo "flow-engine-stub is already running"
    exit 0
fi
mkdir -p "$(dirname "$PID_FILE")" "$(dirname "$LOG")"
setsid nohup "$JAVA" -cp "${ENGINE_CLASSPATH:-$ENGINE_HOME/target/classes}" \
    -Dengine.host="${ENGINE_HOST:-127.0.0.1}" \
    -Dengine.controllerPort="$CONTROLLER_PORT" -Dengine.configPort="$CONFIG_PORT" \
    -Dengine.id="${ENGINE_ID:-flow-engine-stub}" -Dengine.pidFile="$PID_FILE" \
    -Dengine.logDir="$(cd "$(dirname "$LOG")" && pwd)" -Dengine.nfPorts="$ENGINE_NF_PORTS" \
    -Dengine.moduleReader="$ENGINE_MODULE_READER" -Dengine.moduleDirs="$ENGINE_MODULE_DIRS" \
    -Dengine.mibDirs="$ENGINE_MIB_DIRS" \
    com.lanvovel.nf2sl.stubs.engine.FlowEngineStub >>"$LOG" 2>&1 </dev/null &
echo $! >"$PID_FILE"
echo "flow-engine-stub started (PID: $!)"

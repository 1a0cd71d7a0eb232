#!/bin/bash
# Stand-in for the flow engine's status command (not the engine): prints "(PID: n)" while the
# stand-in runs; exits 3 otherwise.
# Usage: status.sh [PID_FILE]   (or ENGINE_PID_FILE)
ENGINE_HOME=$(cd "$(dirname "$0")/.." && pwd)
PID_FILE=${1:-${ENGINE_PID_FILE:-$ENGINE_HOME/target/flow-engine-stub.pid}}
PID=$(cat "$PID_FILE" 2>/dev/null)
if [ -n "$PID" ] && tr '\0' ' ' <"/proc/$PID/cmdline" 2>/dev/null | grep -q FlowEngineStub; then
    echo "flow-engine-stub is running (PID: $PID)"
    exit 0
fi
echo "flow-engine-stub is stopped"
exit 3

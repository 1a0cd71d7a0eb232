#!/bin/bash
# Stand-in for the flow engine's stop command (not the engine): stops the stand-in named by the
# pid file, waiting up to 10 s before killing it.
# Usage: stop.sh [PID_FILE]   (or ENGINE_PID_FILE)
ENGINE_HOME=$(cd "$(dirname "$0")/.." && pwd)
PID_FILE=${1:-${ENGINE_PID_FILE:-$ENGINE_HOME/target/flow-engine-stub.pid}}
if "$(dirname "$0")/status.sh" "$PID_FILE" >/dev/null; then
    PID=$(cat "$PID_FILE")
    kill "$PID"
    for _ in $(seq 1 20); do
        kill -0 "$PID" 2>/dev/null || break
        sleep 0.5
    done
    kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
    echo "flow-engine-stub stopped (PID: $PID)"
else
    echo "flow-engine-stub is not running"
fi
rm -f "$PID_FILE"

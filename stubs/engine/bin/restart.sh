#!/bin/bash
# Stand-in for the flow engine's restart command (not the engine): stop.sh, then start.sh with the
# same arguments.
# Usage: restart.sh [PID_FILE [CONTROLLER_PORT [CONFIG_PORT]]]
"$(dirname "$0")/stop.sh" "$1"
exec "$(dirname "$0")/start.sh" "$@"

#!/bin/bash
# The web application's home folder, shared by bin/start.sh and the tests' launcher:
#   layout HOME HSQLDB_JAR  lays it out from 002_com/src/main/home (scripts refreshed, server
#                           settings already there kept) with the HSQLDB server jar
#   stop HOME               stops the processes the application started for it: the flow-engine
#                           stand-in and the HSQLDB server (named by their pid files)
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
home=$2
case $1 in
layout)
    mkdir -p "$home"/{bin,hsqldb/data,hsqldb/backup,hsqldb/lib,conf-backup/nfo_central,logs,tomcat/data} \
             "$home"/{packages,validators,mibs} "$home"/server/{bin,etc,run,mibs,modules/policies,modules/converters}
    cp -R "$root/002_com/src/main/home/bin/." "$home/bin/"
    cp -Rn "$root/002_com/src/main/home/server/." "$home/server/"
    cp "$3" "$home/hsqldb/lib/hsqldb.jar"
    ;;
stop)
    "$root/stubs/engine/bin/stop.sh" "$home/server/run/nfc_server.pid" >/dev/null || true
    pid=$(cat "$home/hsqldb/hsqldb.pid" 2>/dev/null) || exit 0
    if tr '\0' ' ' <"/proc/$pid/cmdline" 2>/dev/null | grep -q org.hsqldb.server.Server; then
        kill "$pid"
    fi
    rm -f "$home/hsqldb/hsqldb.pid"
    ;;
esac

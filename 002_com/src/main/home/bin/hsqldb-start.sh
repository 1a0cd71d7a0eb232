#!/bin/sh
# The web application's dbStartCmd: starts the HSQLDB server with its files under the home folder
# in the background and returns at once (the application then waits until it answers).
# Usage: hsqldb-start.sh HOME ADDRESS PORT DBNAME
home=$1 address=$2 port=$3 db=$4
java=${JAVA:-${JAVA_HOME:+$JAVA_HOME/bin/}java}
mkdir -p "$home/hsqldb/data" "$home/logs"
setsid nohup "$java" -cp "$home/hsqldb/lib/hsqldb.jar" org.hsqldb.server.Server \
    --address "$address" --port "$port" --silent true --trace false \
    --database.0 "file:$home/hsqldb/data/$db;hsqldb.tx=mvcc" --dbname.0 "$db" \
    >>"$home/logs/hsqldb.log" 2>&1 </dev/null &
echo $! >"$home/hsqldb/hsqldb.pid"
echo "HSQLDB server starting on $address:$port (PID: $!)"

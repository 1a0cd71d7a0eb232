#!/bin/bash
# Starts the web application in Tomcat 9 on localhost (http://127.0.0.1:8080/nfirapi/), through the
# cargo plugin of 002_com/pom.xml with the Tomcat 9 zip from Maven Central. Lays out the home folder
# from 002_com/src/main/home first. Builds nothing: run the README's build before (it leaves
# 002_com/target/nfirapi.war and the stand-ins' classes).
# Usage: bin/start.sh [HOME]   (HOME: $NFI_HOME, else target/nfi-home)
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
home=$(realpath -m "${1:-${NFI_HOME:-$root/target/nfi-home}}")
webapp=$root/002_com/target/nfirapi
if [ ! -f "$root/002_com/target/nfirapi.war" ] || [ ! -d "$webapp/WEB-INF/lib" ]; then
    echo "002_com/target/nfirapi.war not found: build first (see README)" >&2
    exit 1
fi

mkdir -p "$home"/{bin,hsqldb/data,hsqldb/backup,hsqldb/lib,conf-backup/nfo_central,logs,tomcat/data} \
         "$home"/{packages,validators,mibs} "$home"/server/{bin,etc,run,mibs,modules/policies,modules/converters}
# Scripts are refreshed; server settings already in the home folder are kept
cp -R "$root/002_com/src/main/home/bin/." "$home/bin/"
cp -Rn "$root/002_com/src/main/home/server/." "$home/server/"
cp "$(ls "$webapp"/WEB-INF/lib/hsqldb-*.jar | head -n 1)" "$home/hsqldb/lib/hsqldb.jar"

# Read by the flow-engine stand-in that the application starts
export ENGINE_LOG="$home/logs/nfc_server.log"
export ENGINE_MODULE_READER="$root/stubs/module-reader/module-reader.sh"
export ENGINE_MODULE_DIRS="$home/server/modules/policies:$home/server/modules/converters"

cd "$root"
# cargo resolves the web app's dependencies: the stand-in jars built by the README's build are put
# into the local Maven repository (nothing is compiled)
for jar in stubs/*/target/*.jar; do
    props=$(unzip -p "$jar" 'META-INF/maven/*/pom.properties')
    mvn -B -q install:install-file -Dfile="$jar" -Dpackaging=jar \
        -DgroupId="$(sed -n 's/^groupId=//p' <<<"$props")" \
        -DartifactId="$(sed -n 's/^artifactId=//p' <<<"$props")" \
        -Dversion="$(sed -n 's/^version=//p' <<<"$props")"
done
# When Tomcat ends, the processes the application started are stopped too: the flow-engine
# stand-in and the HSQLDB server
stop_started() {
    "$root/stubs/engine/bin/stop.sh" "$home/server/run/nfc_server.pid" >/dev/null || true
    pid=$(cat "$home/hsqldb/hsqldb.pid" 2>/dev/null) || return 0
    if tr '\0' ' ' <"/proc/$pid/cmdline" 2>/dev/null | grep -q org.hsqldb.server.Server; then
        kill "$pid"
    fi
    rm -f "$home/hsqldb/hsqldb.pid"
}
trap stop_started EXIT
mvn -B -pl 002_com cargo:run \
    -Dnfi.home="$home" \
    -Dnfi.engine.dir="$root/stubs/engine" \
    -Dnfi.moduleReader="$root/stubs/module-reader/module-reader.sh" \
    -Dnfi.aws.instanceIdUrl="http://127.0.0.1:${NFI_METADATA_PORT:-20049}/latest/meta-data/instance-id"

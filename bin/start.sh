#!/bin/bash
# Starts the web application in Tomcat 9 on localhost (http://127.0.0.1:8080/nfirapi/), through the
# cargo plugin of 002_com/pom.xml with the Tomcat 9 zip from Maven Central. Lays out the home folder
# from 002_com/src/main/home first (bin/nfi-home.sh). Builds nothing: run the README's build before
# (it leaves 002_com/target/nfirapi.war and the stand-ins' classes).
# Usage: bin/start.sh [HOME]   (HOME: $NFI_HOME, else target/nfi-home)
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
home=$(realpath -m "${1:-${NFI_HOME:-$root/target/nfi-home}}")
webapp=$root/002_com/target/nfirapi
if [ ! -f "$root/002_com/target/nfirapi.war" ] || [ ! -d "$webapp/WEB-INF/lib" ]; then
    echo "002_com/target/nfirapi.war not found: build first (see README)" >&2
    exit 1
fi

"$root/bin/nfi-home.sh" layout "$home" "$(ls "$webapp"/WEB-INF/lib/hsqldb-*.jar | head -n 1)"

# Read by the flow-engine stand-in that the application starts
export ENGINE_LOG="$home/logs/nfc_server.log"
export ENGINE_MODULE_READER="$root/stubs/module-reader/module-reader.sh"
export ENGINE_MODULE_DIRS="$home/server/modules/policies:$home/server/modules/converters"
export ENGINE_MIB_DIRS="$home/server/mibs:$home/mibs"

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
    "$root/bin/nfi-home.sh" stop "$home"
}
trap stop_started EXIT
mvn -B -pl 002_com cargo:run \
    -Dnfi.home="$home" \
    -Dnfi.engine.dir="$root/stubs/engine" \
    -Dnfi.moduleReader="$root/stubs/module-reader/module-reader.sh" \
    -Dnfi.aws.instanceIdUrl="http://127.0.0.1:${NFI_METADATA_PORT:-20049}/latest/meta-data/instance-id"

#!/bin/bash
# Starts the web application behind the licence check, for tries by hand: the tests' launcher
# (002_com/src/test/java/com/lanvovel/nf2sl/launcher/Launcher.java) with embedded Tomcat 9 on
# 127.0.0.1, free ports and a fresh home folder under 002_com/target/launcher. Prints
# "nfirapi ready at URL home HOME"; Ctrl-C (or a kill) stops it and what it started.
# Builds nothing: run the README's build before (it leaves the test classes and their class path).
set -euo pipefail
m=$(cd "$(dirname "$0")/../002_com" && pwd)
exec java --add-opens java.base/java.util=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED -cp "$m/target/test-classes:$m/target/classes:$(cat "$m/target/launcher.classpath")" \
    com.lanvovel.nf2sl.launcher.Launcher

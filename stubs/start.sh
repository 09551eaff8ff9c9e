#!/usr/bin/env bash
# Starts the server stand-ins of stubs/server (see stubs/README.md) on 127.0.0.1 from a shell:
# compiles them with javac (they need only the JDK and gson) and runs stubs.server.StubServers,
# which prints app.server.NAME=URL lines and also writes them to target/stubs.properties.
# Extra JVM options (e.g. -Dstubs.port.audio=8801) can be given in STUBS_OPTS.
set -euo pipefail
cd "$(dirname "$0")/.."
gson=$(find "${HOME}/.m2/repository/com/google/code/gson/gson" -name 'gson-*.jar' ! -name '*sources*' | sort | tail -1)
if [ -z "$gson" ]; then
  mvn -q -B dependency:get -Dartifact=com.google.code.gson:gson:2.10.1 >/dev/null
  gson=$(find "${HOME}/.m2/repository/com/google/code/gson/gson" -name 'gson-*.jar' ! -name '*sources*' | sort | tail -1)
fi
mkdir -p target/stubs-classes
javac -proc:none --release 17 -encoding UTF-8 -d target/stubs-classes -cp "$gson" stubs/server/stubs/server/*.java
exec java ${STUBS_OPTS:-} -Dstubs.data=stubs/data -Dstubs.out=target/stubs.properties \
  -cp "target/stubs-classes:$gson" stubs.server.StubServers

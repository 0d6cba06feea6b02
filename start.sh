#!/usr/bin/env bash
# Builds if needed, starts the viewer server stand-in (stubs/ViewerServer.java) on the sample
# issue, and opens the MIDlet in MicroEmulator's window; the stand-in stops when the window closes.
set -eu
cd "$(dirname "$0")"
PORT=${PORT:-8089}
mvn -q -B package -DskipTests
java stubs/ViewerServer.java "$PORT" stubs/issues &
STUB=$!
trap 'kill $STUB' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; do sleep 0.2; done
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
  -cp "target/tortabex.jar:$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar" \
  org.microemu.app.Main --propertiesjad target/tortabex.jad com.tortabex.viewer.TortabexMidlet

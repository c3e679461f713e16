#!/bin/sh
# Start: builds mEarth, then runs the stand-in server of stubs/ on a free local port and
# MicroEmulator with the MIDlet mEarth, its HTTP proxy pointed at the server. The server ends
# with the emulator. On a machine without a display: xvfb-run -a ./run.sh
cd "$(dirname "$0")" &&
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt &&
exec java -cp "target/classes:$(cat target/classpath.txt)" StandInServer mEarth

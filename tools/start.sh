#!/usr/bin/env bash
# Start command: builds, starts the local stand-in server, launches the app's launcher activity under
# Robolectric until its first screen, prints that screen's texts and (on x86_64) saves target/start.png.
# Usage: tools/start.sh [port]   (the app's URLs point at port 18080)
set -euo pipefail
cd "$(dirname "$0")/.."
port=${1:-18080}
export MAVEN_OPTS=${MAVEN_OPTS:--Xmx5g}
mvn -B -q -Pstart test-compile
java -cp target/classes standin.StandInServer "$port" stubs/standin/data &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
graphics=LEGACY
[ "$(uname -m)" = x86_64 ] && graphics=NATIVE   # no native graphics library for linux/aarch64
mvn -B -q -Pstart surefire:test -Dstart.graphics=$graphics

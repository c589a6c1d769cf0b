#!/bin/bash
# Starts the stand-in for the post's controller card (stubs/Borne.java) behind a pseudo-terminal
# pair made by socat, whose program end is linked at PORT (default /dev/ttyUSB0). Runs until it is
# stopped, and ends socat with it.
# Usage: stubs/borne.sh [PORT] [STATE]
set -e
cd "$(dirname "$0")/.."
PORT=${1:-/dev/ttyUSB0}
ETAT=${2:+$(realpath "$2")}
CARTE=$(mktemp -u /tmp/borne-XXXXXX)
mkdir -p target
[ -s target/borne.classpath ] || mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath -Dmdep.outputFile=target/borne.classpath
socat pty,raw,echo=0,link="$PORT" pty,raw,echo=0,link="$CARTE" &
SOCAT=$!
trap 'kill $SOCAT $JAVA 2>/dev/null' EXIT
trap 'exit 143' INT TERM
while [ ! -e "$PORT" ] || [ ! -e "$CARTE" ]; do sleep 0.1; done
java -cp "$(cat target/borne.classpath)" stubs/Borne.java "$CARTE" $ETAT &
JAVA=$!
wait $JAVA

#!/usr/bin/env bash
# Builds, starts the stand-in game server in the background, then the program in the emulator
# window. "./run.sh keyboard" runs it on a phone without a pointer.
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP=stubs:target/classes:$(cat target/cp.txt)
java -cp "$CP" server.GameServer 8642 &
trap 'kill $! 2>/dev/null' EXIT
DEVICE=()
[ "${1:-}" = keyboard ] && DEVICE=(--device org/microemu/device/default/keyboard.xml)
java -cp "$CP" org.microemu.app.Main "${DEVICE[@]}" --appclassloader system com.softdp.Application

#!/usr/bin/env bash
# Builds the MIDlet suite, starts the stand-in for the game's server on this machine (port 8080,
# the JAD's Server-URL), and runs the game in MicroEmulator, in a window with a 128x128 screen.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests dependency:copy -Dartifact=org.microemu:microemulator:2.0.4 -DoutputDirectory=target
java stubs/server/palmobile/GameServer.java 8080 &
trap 'kill $!' EXIT
cd target
java -cp microemulator-2.0.4.jar:ChinesePaladin.jar org.microemu.app.Main --resizableDevice 128 128 \
  --propertiesjad ChinesePaladin.jad com.dordetor.chinesepaladin.ChinesePaladinMIDlet

#!/usr/bin/env bash
# Builds the program and starts it; extra arguments go to java (for instance -Dpim.dir=/path/to/data).
set -e
cd "$(dirname "$0")"
# stand-in for Windows PowerShell with System.Speech (voice search); see README "Stand-ins"
export PATH="$PWD/stubs/powershell:$PATH"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java "$@" -cp "target/classes:$(cat target/classpath.txt)" org.fentaro.client.platform.bar.pannel.BarFrame

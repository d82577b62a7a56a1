#!/usr/bin/env bash
# Builds the program and starts it; extra arguments go to java (for instance -Dpim.dir=/path/to/data).
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java "$@" -cp "target/classes:$(cat target/classpath.txt)" org.fentaro.client.platform.bar.pannel.BarFrame

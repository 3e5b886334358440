#!/bin/sh
# The start: builds, then launches MainActivity under Robolectric and plays the Dart side from
# standard input (start/Start.kt). Maven gets no standard input, so that it leaves the calls alone.
set -e
cd "$(dirname "$0")/.."
mvn -B -q -Dstyle.color=never test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/start.classpath < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/start.classpath)" StartKt

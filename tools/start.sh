#!/usr/bin/env bash
# The start: builds the project, then runs host.Start (stubs/java/host) under Robolectric with the
# engine stand-in. Arguments: activity | updator [bootstrapURL], and --notification (push on, as
# <notification enable="true"> in an app's config). Upcalls are read from standard input.
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
# java.io is opened for Robolectric's content streams (a media store write reaches FileDescriptor.fd).
exec java --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" host.Start "$@"

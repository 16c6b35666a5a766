#!/usr/bin/env bash
# The start command (see README), part of the start-up host: builds the app, then runs
# MainActivity under Robolectric through com.dalvedex.portraits.host.Start, which reads one plugin
# call a line from standard input. Maven gets no standard input, so it reaches the app whole.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q process-test-classes "$@" </dev/null >&2
exec java @target/start.args

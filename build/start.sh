#!/usr/bin/env bash
# Starts the app as it runs here: under Robolectric, printing the screen's texts (src/test/java/tv/vhx/StartApp.kt).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=StartApp -Dtests.quiet=false "$@"

#!/usr/bin/env bash
# Installs what a clean machine lacks (Debian's aapt and framework-res), builds, runs every test.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
mvn -B clean test "$@"

#!/usr/bin/env bash
# The app's start: the backend stand-in (stubs/backend.py) in the background, then the app under
# Robolectric from its launcher activity (src/example/java/com/belsario/ckslibrary/AppStart.java),
# printing what its screen shows. Extra arguments go to Maven, e.g. -Dtoken=abc.
set -euo pipefail
cd "$(dirname "$0")"
python3 stubs/backend.py > /tmp/backend-stand-in.log 2>&1 &
backend=$!
trap 'kill $backend' EXIT
until grep -q 'stand-in on' /tmp/backend-stand-in.log; do
  kill -0 $backend || { cat /tmp/backend-stand-in.log; exit 1; }
  sleep 0.2
done
mvn -B -q -Dstyle.color=never test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "$@" 2>&1 | grep -v 'Invalid ID'

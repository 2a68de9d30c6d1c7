#!/usr/bin/env bash
# Starts the stand-in backend (stubs/server.py) on 127.0.0.1, then MainActivity under Robolectric
# against it, and leaves a screenshot of the first screen in target/first-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${PORT:-8765}
python3 stubs/server.py --port "$PORT" & server=$!
trap 'kill $server' EXIT
sleep 1
mvn -B -q test -Dtest=RunApp -Dzaltalin.api.base="http://127.0.0.1:$PORT"
echo "screenshot: target/first-screen.png"

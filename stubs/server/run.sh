#!/usr/bin/env bash
# Starts the stand-in for the magazine platform's server (stubs/server/src): compiles it with javac
# into a temporary folder and runs it in the foreground on the port of base_url in
# src/main/assets/settings.json, with its data from stubs/server/data.
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(cd "$HERE/../.." && pwd)"
GSON="$HOME/.m2/repository/com/google/code/gson/gson/2.8.6/gson-2.8.6.jar"

if [ ! -f "$GSON" ]; then
    (cd /tmp && mvn -q dependency:get -Dartifact=com.google.code.gson:gson:2.8.6)
fi

PORT="$(sed -n 's#.*"base_url"[[:space:]]*:[[:space:]]*"http://[^:/"]*:\([0-9][0-9]*\).*#\1#p' "$ROOT/src/main/assets/settings.json")"
PORT="${PORT:-18080}"

CLASSES="$(mktemp -d)"
trap 'rm -rf "$CLASSES"' EXIT
javac -nowarn -encoding UTF-8 -d "$CLASSES" -cp "$GSON" $(find "$HERE/src" -name '*.java')

# Run in the background and wait, so a TERM or INT sent to this script stops the server too.
java -Djava.awt.headless=true -cp "$CLASSES:$GSON" stubs.server.MagazineServer "$PORT" "$HERE/data" &
SERVER=$!
trap 'kill "$SERVER" 2>/dev/null || true; wait "$SERVER" 2>/dev/null || true; rm -rf "$CLASSES"' EXIT
trap 'exit 143' INT TERM
wait "$SERVER"

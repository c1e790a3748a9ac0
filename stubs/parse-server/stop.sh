#!/usr/bin/env bash
# Stops what start.sh started: the stand-in for the app's hosted Parse backend and its PostgreSQL
# cluster. The data stays (delete /tmp/dravarix-parse-pg and /tmp/dravarix-parse-data to start afresh).
# Idempotent: stopping what is not running is not an error.
PGDATA="${PGDATA:-/tmp/dravarix-parse-pg}"
PARSE_DATA_DIR="${PARSE_DATA_DIR:-/tmp/dravarix-parse-data}"
PGBIN="$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)"

[ -f "$PARSE_DATA_DIR/server.pid" ] && kill "$(cat "$PARSE_DATA_DIR/server.pid")" 2>/dev/null
for _ in $(seq 100); do curl -s -o /dev/null http://127.0.0.1:1337/parse/health || break; sleep 0.2; done
rm -f "$PARSE_DATA_DIR/server.pid"
cd /tmp
if runuser -u postgres -- "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
  runuser -u postgres -- "$PGBIN/pg_ctl" -D "$PGDATA" -m fast -w stop >/dev/null
fi
echo "Parse Server stopped"

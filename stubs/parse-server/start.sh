#!/usr/bin/env bash
# Starts the stand-in for the app's hosted Parse backend: a private PostgreSQL cluster (Debian's
# postgresql) and Parse Server at http://127.0.0.1:1337/parse/, then loads the sample data once.
# Idempotent: what already runs is left running. Runs as root; stop with stop.sh.
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
export PGDATA="${PGDATA:-/tmp/dravarix-parse-pg}" PARSE_DATA_DIR="${PARSE_DATA_DIR:-/tmp/dravarix-parse-data}"
PGBIN="$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)"
HEALTH=http://127.0.0.1:1337/parse/health
pg() { local command="$1"; shift; runuser -u postgres -- "$PGBIN/$command" "$@"; }

cd /tmp # the postgres user may not enter the checkout
if [ ! -s "$PGDATA/PG_VERSION" ]; then
  install -d -o postgres -g postgres -m 700 "$PGDATA"
  pg initdb -D "$PGDATA" -U postgres -E UTF8 --locale=C.UTF-8 --auth=trust >/dev/null
  printf "port = 5433\nlisten_addresses = '127.0.0.1'\nunix_socket_directories = '%s'\nfsync = off\n" "$PGDATA" >>"$PGDATA/postgresql.conf"
  NEW_CLUSTER=1
fi
pg pg_ctl -D "$PGDATA" status >/dev/null || pg pg_ctl -D "$PGDATA" -l "$PGDATA/server.log" -w start >/dev/null
[ -z "${NEW_CLUSTER:-}" ] || pg createdb -h 127.0.0.1 -p 5433 -U postgres parse

cd "$HERE"
[ -d node_modules ] || npm ci --no-audit --no-fund --loglevel=error
if ! curl -sf "$HEALTH" >/dev/null; then
  mkdir -p "$PARSE_DATA_DIR"
  PARSE_DATABASE_URI=postgres://postgres@127.0.0.1:5433/parse setsid node server.js >"$PARSE_DATA_DIR/server.out" 2>&1 </dev/null &
  echo $! >"$PARSE_DATA_DIR/server.pid"
  for _ in $(seq 300); do
    curl -sf "$HEALTH" >/dev/null && break
    kill -0 "$(cat "$PARSE_DATA_DIR/server.pid")" 2>/dev/null || break
    sleep 0.2
  done
  curl -sf "$HEALTH" >/dev/null || { tail -n 30 "$PARSE_DATA_DIR/server.out" >&2; exit 1; }
fi
node seed.js
echo "Parse Server ready at http://127.0.0.1:1337/parse/"

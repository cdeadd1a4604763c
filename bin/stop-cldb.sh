#!/usr/bin/env bash
# Stops what bin/start-cldb.sh started (the CLDB, the file-server stand-in, ZooKeeper), by the
# process ids it recorded. Usage: bin/stop-cldb.sh [RUNTIME_DIR]  (default: target/cldb-run; also $CLDB_RUN)
top=$(cd "$(dirname "$0")/.." && pwd)
run=${1:-${CLDB_RUN:-$top/target/cldb-run}}
for name in cldb fileserver zookeeper; do
  f=$run/pids/$name.pid
  [ -f "$f" ] || continue
  pid=$(cat "$f")
  if kill "$pid" 2>/dev/null; then
    for _ in $(seq 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    echo "stopped $name (pid $pid)"
  fi
  rm -f "$f"
done

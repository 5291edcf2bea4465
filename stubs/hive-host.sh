#!/usr/bin/env bash
# Local Hive host (stubs/hive): a real HiveServer2 4.0.1 plus a Thrift metastore over embedded Derby,
# standing in for a Hadoop cluster's Hive for local runs and tests.
#
#   stubs/hive-host.sh start  [hs2port] [metastoreport] [dir]   build if needed, start, wait until a query works
#   stubs/hive-host.sh stop   [hs2port] [metastoreport] [dir]   stop it (the ports are ignored)
#   stubs/hive-host.sh status [hs2port] [metastoreport] [dir]
#   stubs/hive-host.sh sql "statement" ...                        run statements against it, print rows
#
# Defaults: HiveServer2 10000 (jdbc:hive2://127.0.0.1:10000/default), metastore 9083
# (thrift://127.0.0.1:9083), folder /tmp/milerix-hive; or set HIVE_HOST_HS2_PORT,
# HIVE_HOST_METASTORE_PORT, HIVE_HOST_DIR. Log: <dir>/hive-host.log, pid: <dir>/hive-host.pid.
# Extra JVM options: HIVE_HOST_JAVA_OPTS (default -Xmx2g).
set -euo pipefail

STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PROJECT="$STUBS/hive"
CMD="${1:-}"
[ $# -gt 0 ] && shift

if [ "$CMD" = sql ]; then
  HS2_PORT="${HIVE_HOST_HS2_PORT:-10000}"
else
  HS2_PORT="${1:-${HIVE_HOST_HS2_PORT:-10000}}"
  MS_PORT="${2:-${HIVE_HOST_METASTORE_PORT:-9083}}"
  DIR="${3:-${HIVE_HOST_DIR:-/tmp/milerix-hive}}"
  mkdir -p "$DIR"
  DIR="$(cd "$DIR" && pwd)"
  PID_FILE="$DIR/hive-host.pid"
  LOG_FILE="$DIR/hive-host.log"
  READY_FILE="$DIR/hive-host.ready"
fi

JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
# Hadoop, Hive's Kryo plan serialization and ORC reach into JDK internals on JDK 17
OPENS=""
for p in java.lang java.lang.invoke java.lang.reflect java.io java.net java.nio java.text java.time \
         java.util java.util.concurrent java.util.concurrent.atomic java.util.regex \
         sun.nio.ch sun.nio.cs sun.security.action sun.util.calendar; do
  OPENS="$OPENS --add-opens=java.base/$p=ALL-UNNAMED"
done
OPENS="$OPENS --add-opens=java.sql/java.sql=ALL-UNNAMED"

build() {
  local cls="$PROJECT/target/classes/milerix/stubs/hive/HiveHost.class"
  local cp="$PROJECT/target/classpath.txt"
  if [ -f "$cls" ] && [ -f "$cp" ] && [ -z "$(find "$PROJECT/pom.xml" "$PROJECT/src" -newer "$cp" -type f | head -1)" ]; then
    return 0
  fi
  echo "building $PROJECT ..." >&2
  mvn -B -q -f "$PROJECT/pom.xml" compile dependency:build-classpath \
      -Dmdep.outputFile="$PROJECT/target/classpath.txt" >&2
  touch "$cp"
}

classpath() {
  echo "$PROJECT/target/classes:$(cat "$PROJECT/target/classpath.txt")"
}

running_pid() {
  if [ -f "$PID_FILE" ]; then
    local pid
    pid="$(cat "$PID_FILE")"
    if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; then
      echo "$pid"
      return 0
    fi
  fi
  return 1
}

port_open() {
  (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

case "$CMD" in
  start)
    if pid="$(running_pid)"; then
      echo "hive host already running (pid $pid, folder $DIR)"
      exit 0
    fi
    for p in "$HS2_PORT" "$MS_PORT"; do
      if port_open "$p"; then
        echo "port $p is already in use; stop whatever holds it or pick other ports" >&2
        exit 1
      fi
    done
    build
    rm -f "$READY_FILE"
    # keep a stray Hive/Hadoop install's configuration off the classpath: only stubs/hive's hive-site.xml counts
    ( unset HIVE_CONF_DIR HIVE_HOME HADOOP_CONF_DIR HADOOP_HOME
      cd "$DIR"
      # shellcheck disable=SC2086
      exec nohup "$JAVA" ${HIVE_HOST_JAVA_OPTS:--Xmx2g} $OPENS -cp "$(classpath)" \
        milerix.stubs.hive.HiveHost all "$HS2_PORT" "$MS_PORT" "$DIR" >"$LOG_FILE" 2>&1 </dev/null ) &
    echo $! >"$PID_FILE"
    start_s=$SECONDS
    while [ ! -f "$READY_FILE" ]; do
      if ! running_pid >/dev/null; then
        echo "hive host exited during startup; last lines of $LOG_FILE:" >&2
        tail -40 "$LOG_FILE" >&2
        rm -f "$PID_FILE"
        exit 1
      fi
      if [ $((SECONDS - start_s)) -ge 240 ]; then
        echo "hive host not ready after 240 s; see $LOG_FILE" >&2
        exit 1
      fi
      sleep 0.5
    done
    echo "hive host ready in $((SECONDS - start_s)) s (pid $(cat "$PID_FILE")):" \
         "jdbc:hive2://127.0.0.1:$HS2_PORT/default, thrift://127.0.0.1:$MS_PORT, folder $DIR, log $LOG_FILE"
    ;;
  stop)
    if pid="$(running_pid)"; then
      kill "$pid"
      for _ in $(seq 1 60); do
        kill -0 "$pid" 2>/dev/null || break
        sleep 0.5
      done
      if kill -0 "$pid" 2>/dev/null; then
        kill -9 "$pid" 2>/dev/null || true
      fi
      echo "hive host stopped (pid $pid)"
    else
      echo "hive host not running (folder $DIR)"
    fi
    rm -f "$PID_FILE" "$READY_FILE"
    ;;
  status)
    if pid="$(running_pid)" && [ -f "$READY_FILE" ]; then
      echo "hive host running (pid $pid): jdbc:hive2://127.0.0.1:$HS2_PORT/default, thrift://127.0.0.1:$MS_PORT"
    else
      echo "hive host not running (folder $DIR)"
      exit 1
    fi
    ;;
  sql)
    [ $# -gt 0 ] || { echo "usage: $0 sql \"statement\" ..." >&2; exit 2; }
    build
    # shellcheck disable=SC2086
    exec "$JAVA" $OPENS -Dlog4j.configurationFile=hive-log4j2.properties -Dhive.root.logger=console -Dhive.log.level=WARN -cp "$(classpath)" milerix.stubs.hive.HiveHost sql "$HS2_PORT" "$@"
    ;;
  *)
    echo "usage: $0 start|stop|status [hs2port] [metastoreport] [dir]  |  $0 sql \"statement\" ..." >&2
    exit 2
    ;;
esac

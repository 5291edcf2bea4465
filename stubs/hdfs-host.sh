#!/usr/bin/env bash
# Local HDFS host (stubs/hdfs): a real NameNode + DataNode (Hadoop's MiniDFSCluster), standing in for a cluster's
# HDFS (the replicator's HDFSWatcher follows its inotify events).
#   stubs/hdfs-host.sh start|stop|status [port] [dir]    defaults: 8020 (hdfs://127.0.0.1:8020), /tmp/milerix-hdfs
# Log: <dir>/hdfs-host.log, pid: <dir>/hdfs-host.pid.
set -euo pipefail
PROJECT="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)/hdfs"
CMD="${1:-}"; PORT="${2:-8020}"; DIR="${3:-/tmp/milerix-hdfs}"
mkdir -p "$DIR"; DIR="$(cd "$DIR" && pwd)"
PID_FILE="$DIR/hdfs-host.pid"
running() { [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; }
case "$CMD" in
  start)
    if running; then echo "hdfs host already running (pid $(cat "$PID_FILE"))"; exit 0; fi
    if [ ! -f "$PROJECT/target/classpath.txt" ] || [ -n "$(find "$PROJECT/pom.xml" "$PROJECT/src" -newer "$PROJECT/target/classpath.txt" -type f | head -1)" ]; then
      mvn -B -q -f "$PROJECT/pom.xml" compile dependency:build-classpath -Dmdep.outputFile="$PROJECT/target/classpath.txt" >&2
      touch "$PROJECT/target/classpath.txt"
    fi
    rm -rf "$DIR/data" "$DIR/hdfs-host.ready"
    ( cd "$DIR"; exec nohup java -cp "$PROJECT/target/classes:$(cat "$PROJECT/target/classpath.txt")" \
        milerix.stubs.hdfs.HdfsHost "$PORT" "$DIR" >"$DIR/hdfs-host.log" 2>&1 </dev/null ) &
    echo $! >"$PID_FILE"
    for _ in $(seq 1 120); do
      [ -f "$DIR/hdfs-host.ready" ] && { echo "hdfs host ready: hdfs://127.0.0.1:$PORT (pid $(cat "$PID_FILE"), log $DIR/hdfs-host.log)"; exit 0; }
      running || { tail -30 "$DIR/hdfs-host.log" >&2; exit 1; }
      sleep 0.5
    done
    echo "hdfs host not ready after 60 s; see $DIR/hdfs-host.log" >&2; exit 1 ;;
  stop)
    if running; then kill "$(cat "$PID_FILE")"; echo "hdfs host stopped"; else echo "hdfs host not running"; fi
    rm -f "$PID_FILE" "$DIR/hdfs-host.ready" ;;
  status)
    if running && [ -f "$DIR/hdfs-host.ready" ]; then echo "hdfs host running: hdfs://127.0.0.1:$PORT"; else echo "hdfs host not running"; exit 1; fi ;;
  *) echo "usage: $0 start|stop|status [port] [dir]" >&2; exit 2 ;;
esac

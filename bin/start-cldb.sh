#!/usr/bin/env bash
# Starts ZooKeeper (127.0.0.1:5181), the file-server stand-in (127.0.0.1:5660) and the CLDB
# (RPC 127.0.0.1:7222, pages on :7221) with the settings shipped in conf/.
# Usage: bin/start-cldb.sh [RUNTIME_DIR]   (default: target/cldb-run; also $CLDB_RUN)
# The runtime folder is the CLDB's MAPR_HOME: conf/ (the shipped settings), hostname, hostid,
# webapps/cldb (on the classpath), lib/ (the native stand-ins from target/native), logs/, pids/.
# Needs a built tree (mvn package: target/classes and target/native). Stop with bin/stop-cldb.sh.
# The libraries' class path is $CLDB_CLASSPATH when set (as the test sets it), else target/classpath.txt.
# CLDB_SECURE=true starts the cluster secure: bin/secure-cldb.sh makes its keys, tickets and key stores.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
run=${1:-${CLDB_RUN:-$top/target/cldb-run}}
mkdir -p "$run"/{conf,lib,logs,pids,zk-data,fs-data}
run=$(cd "$run" && pwd)

cp "$top"/conf/cldb.conf "$top"/conf/mapr-clusters.conf "$top"/conf/log4j2.properties "$run/conf/"
[ -f "$run/hostname" ] || cp "$top/conf/hostname" "$run/hostname"
[ -f "$run/hostid" ] || cp "$top/conf/hostid" "$run/hostid"
rm -rf "$run/webapps" && cp -r "$top/conf/webapps" "$run/webapps"
cp -a "$top"/target/native/*.so* "$run/lib/"

cpfile=$top/target/classpath.txt
if [ -z "${CLDB_CLASSPATH:-}" ]; then   # the libraries: $CLDB_CLASSPATH, else target/classpath.txt
  if [ ! -s "$cpfile" ]; then
    (cd "$top" && mvn -q dependency:build-classpath -Dmdep.outputFile="$cpfile")
  fi
  CLDB_CLASSPATH=$(cat "$cpfile")
fi
cp="$run:$top/target/classes:$CLDB_CLASSPATH"

cat > "$run/conf/zoo.cfg" <<ZOO
dataDir=$run/zk-data
clientPort=5181
clientPortAddress=127.0.0.1
tickTime=2000
admin.enableServer=false
ZOO

export MAPR_HOME=$run
jvm=(java -Dmapr.home.dir="$run" -Djava.library.path="$run/lib" -Dlog4j2.configurationFile="$run/conf/log4j2.properties" -cp "$cp")
[ "${CLDB_SECURE:-false}" != true ] || { bash "$top/bin/secure-cldb.sh" "$run" "$cp"; jvm+=(-Djava.security.auth.login.config="$run/conf/jaas.conf"); }

start() {   # name, command...
  local name=$1; shift
  if [ -f "$run/pids/$name.pid" ] && kill -0 "$(cat "$run/pids/$name.pid")" 2>/dev/null; then
    echo "$name already running (pid $(cat "$run/pids/$name.pid"))"; return
  fi
  nohup "$@" > "$run/logs/$name.log" 2>&1 &
  echo $! > "$run/pids/$name.pid"
  echo "started $name (pid $!), log $run/logs/$name.log"
}

waitport() {   # port, seconds
  for _ in $(seq "$2"); do
    (exec 3<>/dev/tcp/127.0.0.1/"$1") 2>/dev/null && return 0
    sleep 1
  done
  echo "nothing listens on 127.0.0.1:$1 after $2 s" >&2; return 1
}

cluster=$(awk '!/^#/ && NF {print $1; exit}' "$run/conf/mapr-clusters.conf")
start zookeeper "${jvm[@]}" org.apache.zookeeper.server.ZooKeeperServerMain "$run/conf/zoo.cfg"
waitport 5181 60
# JMX on 127.0.0.1:7220 for the counters tools (CLDB_HOME=RUNTIME_DIR), user mapr with a password made here.
if [ ! -f "$run/conf/jmxremote.password" ]; then
  (umask 077; echo "mapr $(head -c 12 /dev/urandom | od -An -tx1 | tr -d ' \n')" > "$run/conf/jmxremote.password")
  echo "mapr readonly" > "$run/conf/jmxremote.access"
fi
jmx=(-Dcom.sun.management.jmxremote.port=7220 -Dcom.sun.management.jmxremote.rmi.port=7220
  -Dcom.sun.management.jmxremote.ssl=false -Dcom.sun.management.jmxremote.authenticate=true
  -Dcom.sun.management.jmxremote.password.file="$run/conf/jmxremote.password"
  -Dcom.sun.management.jmxremote.access.file="$run/conf/jmxremote.access"
  -Dcom.sun.management.jmxremote.password.toHashes=false -Djava.rmi.server.hostname=127.0.0.1)
start cldb "${jvm[0]}" "${jmx[@]}" "${jvm[@]:1}" com.galvitor.fs.cldb.CLDB "$run/conf/cldb.conf"
waitport 7222 120
start fileserver "${jvm[@]}" com.galvitor.fileserver.FileServer 5660 "$run/fs-data" "$cluster" 1
waitport 7221 120
echo "CLDB pages: http://127.0.0.1:7221/cldb.jsp (read-write master once its log says MASTER_READ_WRITE)"

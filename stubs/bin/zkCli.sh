#!/usr/bin/env bash
# Stand-in for ZooKeeper's command-line client bin/zkCli.sh: runs ZooKeeper's own CLI class
# (org.apache.zookeeper.ZooKeeperMain, from the ZooKeeper jar on the project's class path, with the
# commons-cli the build copies to target/zookeeper-cli), e.g. zkCli.sh -server 127.0.0.1:5181 get /NODE.
set -euo pipefail
top=$(cd "$(dirname "$(readlink -f "$0")")/../.." && pwd)
exec java -Xmx256m -cp "$top/target/zookeeper-cli/*:$top/target/classes:$(cat "$top/target/classpath.txt")" org.apache.zookeeper.ZooKeeperMain "$@"

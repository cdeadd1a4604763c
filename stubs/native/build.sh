#!/usr/bin/env bash
# Builds the native stand-ins of stubs/native into OUT under the names their loaders load, against the JDK's jni.h.
# Usage: build.sh OUT JAVA_HOME   (libCldbNative.so needs libcrypto: Debian package libssl-dev)
set -euo pipefail
out=$1; jh=$2
cd "$(dirname "$0")"
mkdir -p "$out"
cc=(gcc -O2 -Wall -Wno-format-truncation -shared -fPIC -I"$jh/include" -I"$jh/include/linux")
"${cc[@]}" -o "$out/libCldbNative.so" cldbnative.c aceevaluator.c licensemanager.c -lcrypto -lpthread
"${cc[@]}" -o "$out/libMapRClient.so.1" maprclient.c
ln -sf libMapRClient.so.1 "$out/libMapRClient.so"
"${cc[@]}" -o "$out/libGatewayNative.so" gatewaynative.c -lpthread
"${cc[@]}" -o "$out/libMASTGatewayNative.so" mastgatewaynative.c

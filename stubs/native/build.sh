#!/usr/bin/env bash
# Builds each stubs/native/NAME.c into OUT/libNAME.so against the JDK's jni.h.
# Usage: build.sh OUT JAVA_HOME
set -euo pipefail
out=$1; jh=$2
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
shopt -s nullglob
for c in "$here"/*.c; do
  name=$(basename "$c" .c)
  gcc -O2 -Wall -shared -fPIC -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$name.so" "$c" -lpthread
done

#!/usr/bin/env bash
# Builds the stand-in for the PCL service's native connect request library (connect_request.c)
# as OUTPUT_DIR/libpclconnect.so for the machine's own architecture (x86_64, aarch64, ...).
# JNI headers come from $JAVA_HOME, else from the JDK that holds `javac`.
# Usage: stubs/native/build.sh OUTPUT_DIR     (prints the library's path)
set -eu
out=${1:?usage: build.sh OUTPUT_DIR}
here=$(cd "$(dirname "$0")" && pwd)
jdk=${JAVA_HOME:-}
if [ -z "$jdk" ] || [ ! -f "$jdk/include/jni.h" ]; then
    jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
[ -f "$jdk/include/jni.h" ] || { echo "build.sh: no jni.h under $jdk/include" >&2; exit 1; }
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -Wextra -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/libpclconnect.so" "$here/connect_request.c"
echo "$(cd "$out" && pwd)/libpclconnect.so"

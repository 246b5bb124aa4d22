#!/usr/bin/env bash
# Builds the JNI stand-in (stubs/native/torrenexagent.c) with gcc into
# <classes>/native/<os>-<arch>/libtorrenexagent.so, where NativeBootstrap finds it.
# Usage: build.sh <headers dir> <classes dir>
set -euo pipefail
headers="$1"
classes="$2"
java_home="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
case "$(uname -m)" in
  x86_64|amd64) arch=x64 ;;
  aarch64|arm64) arch=aarch64 ;;
  *) arch="$(uname -m)" ;;
esac
out="$classes/native/linux-$arch"
mkdir -p "$out" "$headers"
gcc -shared -fPIC -O2 -Wall -Wno-unused-variable -Wno-unused-parameter \
  -I"$java_home/include" -I"$java_home/include/linux" -I"$headers" \
  "$(dirname "$0")/torrenexagent.c" -o "$out/libtorrenexagent.so" -lpthread

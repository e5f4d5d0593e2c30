#!/usr/bin/env bash
# Compiles the native stand-in gipnet.c into <classes>/<os>/<arch>/libgipnet.so, the folder that
# OSInfo names, so NativeLibLoader extracts and loads it as it would the real library.
# Usage: build.sh <java home> <classes folder>
set -euo pipefail
java_home=$1
classes=$2
case "$(uname -s)" in
    Linux) os=Linux ;;
    *) echo "build.sh: only Linux is supported" >&2; exit 1 ;;
esac
case "$(uname -m)" in
    amd64|x86_64) arch=x86_64 ;;
    aarch64|arm64) arch=aarch64 ;;
    *) arch=$(uname -m) ;;
esac
mkdir -p "$classes/$os/$arch"
gcc -O2 -Wall -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$classes/$os/$arch/libgipnet.so" "$(dirname "$0")/gipnet.c" -lpthread -lz

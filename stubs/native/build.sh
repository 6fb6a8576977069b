#!/usr/bin/env bash
# Builds each native stand-in (stubs/native/<name>.c -> lib<name>.so) against the JDK's JNI headers.
# $1: java.home, $2: output folder. A <name>.flags file beside a source gives its extra linker flags.
set -e
jh="$1"; out="$2"; here="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$out"
for c in "$here"/*.c; do
  [ -e "$c" ] || continue
  n="$(basename "$c" .c)"
  fresh=1
  for d in "$c" $(sed -n 's/^#include "\(.*\)"/\1/p' "$c"); do
    [ "$out/lib$n.so" -nt "$here/$(basename "$d")" ] || fresh=0
  done
  [ $fresh = 1 ] && continue
  flags=""; [ -f "$here/$n.flags" ] && flags="$(cat "$here/$n.flags")"
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$n.so" "$c" $flags
done

#!/bin/sh
# Debian's aapt in one call: R for the app (com.ralveza.rn) and for every AAR that ships resources
# (unpacked by the aars module), plus the resource package Robolectric reads (target/resources.ap_).
set -e
cd "$(dirname "$0")"
gen=target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
extra=""
for d in ../aars/target/res/*/; do
  [ -n "$(find "$d" -mindepth 2 -type f | head -1)" ] || continue
  set -- "$@" -S "$d"
  extra="$extra:$(cat "${d%/}.package")"
done
aapt package -f -m --auto-add-overlay -J "$gen" -M ../src/main/AndroidManifest.xml -S ../src/main/res "$@" \
  ${extra:+--extra-packages "${extra#:}"} -I /usr/share/android-framework-res/framework-res.apk \
  -F target/resources.ap_

#!/bin/sh
# Unpacks each AAR in target/aar: classes into target/classes, resources into target/res/NAME (with the
# library's package in target/res/NAME.package), rewritten where Debian's older aapt cannot read them.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes res
for f in aar/*.aar; do
  n=$(basename "$f" .aar)
  rm -rf x res/"$n" res/"$n".package
  unzip -qo "$f" -d x
  [ ! -f x/classes.jar ] || unzip -qo x/classes.jar -d classes
  if [ -n "$(find x/res -mindepth 2 -type f 2>/dev/null | head -1)" ]; then
    cp -r x/res res/"$n"
    sed -n 's/.*package="\([^"]*\)".*/\1/p' x/AndroidManifest.xml | head -1 > res/"$n".package
    # <id name=".."/> is <item type="id" name=".."/> to aapt; attributes newer than its framework go
    find res/"$n" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e '/<attr name="android:lStar"\/>/d' -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
    # aapt needs an id declared before a layout refers to it
    find res/"$n" -name '*.xml' -path '*layout*' -exec sed -i 's|"@id/|"@+id/|g' {} +
  fi
done
rm -rf x

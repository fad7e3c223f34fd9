#!/bin/bash
# Unpacks the support library's AARs: their classes go into target/classes, their resources are
# linked with the app's by aapt, which writes R for the app and for each library package.
set -e
cd "$(dirname "$0")"
res=(-S src/main/res); pkgs=()
for a in target/aar/*.aar; do
  d=${a%.aar}
  unzip -q -o "$a" -d "$d"
  unzip -q -o "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" $([ -d src/main/assets ] && echo -A src/main/assets) -F target/resources.ap_
for a in target/test-aar/*.aar; do unzip -q -o -d target/test-aar "$a" classes.jar && unzip -q -o target/test-aar/classes.jar -d target/test-classes; done

#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied
# every AAR to target/aars/.
#  1. each AAR is unzipped to target/aars/<artifactId>-<version>/ and its classes.jar and libs/*.jar
#     are extracted into target/classes, so that they are on javac's and the tests' class path;
#  2. aapt (Debian: apt-get install aapt android-framework-res) compiles src/main/res with the
#     androidx/material AARs' res into target/app.ap_ (read by Robolectric, see
#     src/test/resources/com/android/tools/test_config.properties) and writes R.java for the app
#     package and for every AAR package that has resources into target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/generated-sources/r
res=() pkgs=()
for file in $T/aars/*.aar; do
  aar=${file%.aar}/
  unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n1)
  case $pkg in android.support.*) continue ;; esac  # the old support libraries' res clash with androidx's
  if [ -n "$(find "$aar"res -type f 2>/dev/null | head -n1)" ]; then
    res+=(-S "${aar}res") pkgs+=("$pkg")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/app.ap_

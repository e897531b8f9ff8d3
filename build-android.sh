#!/usr/bin/env bash
# Run by `mvn test` (generate-sources): installs Capacitor and Cordova from npm, puts the classes of
# the AARs in target/aar on the class path and compiles every resource with Debian's aapt into
# target/resources.ap_, with R for Capacitor and each AAR in target/generated-sources/r.
set -euo pipefail
npm ci --no-audit --no-fund
cd target/aar
res=() packages=()
for aar in *.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d ../classes -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    # aapt v1 knows no <id name="..."/>.
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
capacitor=../../node_modules/@capacitor/android/capacitor/src/main
mkdir -p ../generated-sources/r
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M ../../src/main/AndroidManifest.xml -S ../../src/main/res -S $capacitor/res "${res[@]}" \
  -A $capacitor/assets -F ../resources.ap_ -J ../generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"

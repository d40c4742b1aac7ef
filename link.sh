#!/usr/bin/env bash
# Run by Maven before compiling: installs Capacitor from npm, unpacks the AARs in target/aar (classes into
# target/classes) and links all res and assets with Debian's aapt into target/resources.apk and R into target/r.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
npm ci --no-audit --no-fund
res=() packages=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] || continue
  # aapt1 takes no <id name="x"/>, only its long form.
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p target/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk -F target/resources.apk -J target/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"

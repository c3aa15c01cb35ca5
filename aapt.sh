#!/bin/sh
# Puts the classes of the AARs that Maven copied to target/aar on the class path, and
# compiles the app's, Capacitor's and the AARs' resources with aapt for Robolectric.
set -e
T=$PWD/target C=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/ex" "$T/assets"
mkdir -p "$T/ex" "$T/classes/com/android/tools" "$T/r" "$T/assets"
set -- -S src/main/res -S $C/res
pk=
for a in "$T"/aar/*.aar; do
  d=$T/ex/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  [ -f "$d/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
  [ -d "$d/res" ] && set -- "$@" -S "$d/res"
  [ -s "$d/R.txt" ] && pk=$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
cp -r $C/assets/. src/main/assets/. "$T/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "$@" -A "$T/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/app.ap_" -J "$T/r" \
  --custom-package com.getcapacitor.android --extra-packages "${pk#:}"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
  "$T/app.ap_" "$PWD/src/main/AndroidManifest.xml" "$T/assets" > "$T/classes/com/android/tools/test_config.properties"

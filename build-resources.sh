#!/usr/bin/env bash
# Build step run by the pom (generate-sources): unpacks the support library's AARs into the class
# folders and makes R and the resource apk with Debian's aapt, plus Robolectric's test_config.properties.
# Arguments: the build directory (target) and the framework-res.apk that aapt links against.
set -eu
T=$1; FRAMEWORK=$2; A=$T/aar
rm -rf "$A/x"; mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/config/com/android/tools"
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for f in $(find "$A/$kind" -name '*.aar' | sort); do
    d=$A/x/${f#$A/}; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi; done
  done
done
pkgs=''; res=''
for d in $(find "$A/x/main" -name '*.aar' -type d | sort); do
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -M src/main/AndroidManifest.xml \
  -S src/main/res $res -A src/main/assets -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ixveNix\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/config/com/android/tools/test_config.properties"

#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (COMPILE_AARS, TEST_AARS) and makes the app's resource table and the
# R classes of the app and of every AAR with Debian's aapt. Called by the pom in generate-sources.
set -euo pipefail
T=target
mkdir -p "$T/aar" "$T/r" "$T/classes" "$T/test-classes/com/android/tools" src/main/assets
unpack() { # $1 = AAR, $2 = where its classes go
  local d="$T/aar/$(basename "$1" .aar)"
  rm -rf "$d"; unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'
  done
  return 0
}
for a in $COMPILE_AARS; do unpack "$a" "$T/classes"; done
for a in $TEST_AARS; do unpack "$a" "$T/test-classes"; done
res=(); pkgs=()
for a in $COMPILE_AARS; do
  d="$T/aar/$(basename "$a" .aar)"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$T/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
echo "android_resource_apk=$PWD/$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"

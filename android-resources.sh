#!/usr/bin/env bash
# Called by the build: android-resources.sh <folder of the AAR files> <target dir>
# Unpacks each AAR, puts its classes into target/classes, and makes R (for the app, the SDK's
# resource package and every AAR) and the resource apk that Robolectric reads, with Debian's aapt.
set -euo pipefail
aarfiles=$1 target=$2
cd "$(dirname "$0")"
args=() packages=co.valnoren.push_video_sdk
for file in "$aarfiles"/*.aar; do
  aar=$target/aars/$(basename "$file" .aar)
  if [ ! -d "$aar" ] || [ "$file" -nt "$aar" ]; then
    rm -rf "$aar" && mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$target/classes"
    done
  fi
  [ -d "$aar/res" ] && args+=(-S "$aar/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/app.ap_" --extra-packages "$packages"

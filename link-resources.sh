#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven copied to target/aar, puts their classes in target/classes, where javac and the
# tests find them, and links the app's and the libraries' resources with aapt2: R classes go to
# target/generated-sources/r, the linked apk to target/, Robolectric's test_config.properties beside the classes.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/flat" "$t/generated-sources/r"
mkdir -p "$t/flat" "$t/generated-sources/r" "$t/classes/com/android/tools"
libs=()
pkgs=com.elrovex.choosefiles:com.ralvadex.bluetoothlib
for a in "$t"/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -q -o "$a" -d "$d"
  unzip -q -o "$d/classes.jar" -d "$t/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    n=$(basename "$d")
    aapt2 compile --dir "$d/res" -o "$t/flat/$n.zip"
    libs+=(-R "$t/flat/$n.zip")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
aapt2 compile --dir src/main/res -o "$t/flat/app.zip"
aapt2 link -o "$t/resources.apk" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --min-sdk-version 21 --target-sdk-version 34 \
  --auto-add-overlay "${libs[@]}" "$t/flat/app.zip" \
  --java "$t/generated-sources/r" --extra-packages "$pkgs"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.cn.elvaren.custom_camera
PROPS

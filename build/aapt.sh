#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes, their
# resources are compiled with the app's by Debian's aapt, which writes R for the app and for each
# library package, and the resource APK that Robolectric reads (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
R=$T/generated-sources/r
rm -rf "$T/aar-x" "$R"
mkdir -p "$T/aar-x" "$T/classes" "$R" "$T/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$T"/aars/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    # androidx.test:monitor's Kotlin module file has a format that Kotlin 1.7 cannot read; nothing calls its top-level functions
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/runner_monitor_*' 2>/dev/null || true
  done
  # aapt 10 refuses a format on the platform's attributes in a declare-styleable
  [ -d "$d/res" ] && res+=(-S "$d/res") && find "$d/res" -name '*.xml' -path '*values*' \
    -exec sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$R" --extra-packages "$extra" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.garberen.ascentsouthlakeunion
PROPS

#!/usr/bin/env bash
# Compiles the manifest and res/ with the unpacked AARs' res/ into target/resources.ap_, generates
# inno.cheetah_cleaner.R and the libraries' R classes, and writes the config Robolectric reads.
# Usage: aapt.sh AARS_DIR TARGET_DIR FRAMEWORK_RES_APK (AARS_DIR holds the copied .aar files)
set -e
aars=$1 target=$2 framework=$3
cd "$(dirname "$0")"
args=(-S src/main/res)
packages=()
for aar in "$aars"/*.aar; do
  lib=${aar%.aar}
  rm -rf "$lib" && mkdir -p "$lib" && (cd "$lib" && jar xf "$aar")
  [ -d "$lib/res" ] && args+=(-S "$lib/res")
  p=$(grep -o 'package="[^"]*"' "$lib/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && packages+=("$p")
done
mkdir -p "$target/generated-sources/r" "$target/generated-test-resources/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=inno.cheetah_cleaner
PROPS

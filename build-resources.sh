#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied, puts their classes on the
# class path and makes R.java and the resource apk with Debian's aapt. It also writes the
# test_config.properties through which Robolectric finds the manifest and the resources.
# Usage: bash build-resources.sh AAR_DIR R_DIR FRAMEWORK_RES_APK
set -euo pipefail
aars=$1 rdir=$2 framework=$3
res_args=() packages=()
mkdir -p "$aars/unpacked" "$rdir" target/classes target/test-classes/com/android/tools
for aar in "$aars"/main/*.aar; do
  dir="$aars/unpacked/$(basename "$aar" .aar)"
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d target/classes
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# Test-only AARs (such as androidx.test:monitor, which Robolectric needs) go to the test classes.
for aar in "$aars"/test/*.aar; do
  [ -e "$aars/main/$(basename "$aar")" ] && continue
  unzip -p "$aar" classes.jar > "$aars/test.jar"
  unzip -qo "$aars/test.jar" -x 'META-INF/*' -d target/test-classes
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I "$framework" \
  -J "$rdir" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.ellenia.meastem
PROPS

#!/usr/bin/env bash
# Build step (generate-sources): unpacks the support-library AARs that Maven copied to
# target/aars, puts their classes on the class path, makes R for the app and every AAR package
# and the resource apk with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

unpack() { # $1: folder of AARs, $2: folder their classes go to
  for aar in "$1"/*.aar; do
    [[ -e $aar ]] || continue
    d="$t/aar-unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [[ -e $jar ]]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
unpack "$t/aars/main" "$t/classes"
unpack "$t/aars/test" "$t/test-classes"

res=() packages=()
for d in $(ls -d "$t"/aar-unpacked/*/ | sort); do
  if [[ -d $d/res ]]; then res+=(-S "$d/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)

aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=mp3cutter.mergeaudio
PROPS

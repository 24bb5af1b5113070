#!/usr/bin/env bash
# Build step (run by maven-antrun in generate-sources): unpacks the AAR dependencies that
# maven-dependency-plugin copied to target/aars, puts their classes into target/classes, makes R with
# Debian's aapt from src/main/res and the AARs' res, and writes Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$base/target}
aars=$target/aars
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
# unzip exits 11 when a jar has no META-INF to leave out
classes() { (cd "$target/classes" && unzip -qo "$1" -x 'META-INF/*' 2>/dev/null) || [ $? -eq 11 ]; }
res_args=()
pkgs=()
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  dir=$aars/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar")
    # aapt 1 knows neither the <id> tag of newer AARs nor a format given to a framework attribute
    if [ -d "$dir/res" ]; then
      grep -rlE '<id name=|<attr format="[^"]*" name="android:' "$dir/res" | xargs -r sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' || true
    fi
  fi
  if [ -f "$dir/classes.jar" ]; then classes "$dir/classes.jar"; fi
  for jar in "$dir"/libs/*.jar; do if [ -e "$jar" ]; then classes "$jar"; fi; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# packages of the source that use an R of their own
pkgs+=(com.allatro.restapi.v1)
extra=$(IFS=:; echo "${pkgs[*]:-}")
assets=$([ -d "$base/src/main/assets" ] && echo "$base/src/main/assets" || true)
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  ${assets:+-A "$assets"} -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.tornelia.icedroidplus.core
PROPS

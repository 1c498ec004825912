#!/usr/bin/env bash
# Run by Maven (initialize): unpacks each AAR that the pom copied to target/aar, then compiles res/ with Debian's
# aapt into R (for com.ixvolix.cargo and, with --extra-packages, every AAR package with resources) and into the
# resource package and merged manifest that Robolectric reads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
AAR=$T/aar
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
for f in "$AAR"/*.aar; do
  d=${f%.aar}
  [ "$f" -nt "$d/.unpacked" ] || continue
  rm -rf "$d" && mkdir -p "$d"
  unzip -q -o "$f" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] || (cd "$d" && mkdir -p empty && jar cf classes.jar -C empty . && rmdir empty)
  touch "$d/.unpacked"
done

# aapt (v1) rejects <id name="x"/> and the API 31 attribute android:lStar: compile rewritten copies.
RES=$T/aar-res
rm -rf "$RES" "$T/generated-sources/r" "$T/aapt-r" && mkdir -p "$RES" "$T/generated-sources/r" "$T/merged" "$T/aapt-r"
args=() pkgs=()
for d in "$AAR"/*/; do
  n=$(basename "$d")
  [ -d "$d/res" ] || continue
  cp -r "$d/res" "$RES/$n"
  find "$RES/$n" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
  args+=(-S "$RES/$n")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# Gradle's merger adds ui-test-manifest's activity to the manifest unit tests see.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  src/main/AndroidManifest.xml > "$T/merged/AndroidManifest.xml"
aapt package -f --auto-add-overlay -M "$T/merged/AndroidManifest.xml" -S src/main/res "${args[@]}" -I "$FRAMEWORK" \
  -J "$T/aapt-r" -F "$T/resources.ap_"
# What --extra-packages does: the same R in every AAR package (Debian's aapt writes them all to one path).
for p in com.ixvolix.cargo $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  mkdir -p "$T/generated-sources/r/${p//.//}"
  sed "s/^package .*;/package $p;/" "$(find "$T/aapt-r" -name R.java)" > "$T/generated-sources/r/${p//.//}/R.java"
done
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/merged/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.ixvolix.cargo
PROPS

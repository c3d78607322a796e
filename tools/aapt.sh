#!/usr/bin/env bash
# Run by Maven (generate-sources) after copy-dependencies has put the AARs in target/aar/{all,app}.
# - Unpacks each AAR's classes into target/classes (test-only AARs into target/test-classes).
# - Copies the libraries' res folders, mends what Debian's aapt (v1, API 29 framework) rejects,
#   and runs aapt: target/resources.ap_ and target/generated-sources/r/.../R.java.
# - Gives every library package an R whose inner classes extend the app R's (same ids).
# - Writes com/android/tools/test_config.properties for Robolectric's binary resources mode.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD T=$PWD/target APP=net.callevex.cine.video
rm -rf "$T/aarx" "$T/generated-sources/r"
mkdir -p "$T/aarx" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() pkgs=()
for aar in "$T"/aar/all/*.aar; do
  n=$(basename "$aar" .aar) d=$T/aarx/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$T/test-classes; [ -e "$T/aar/app/$n.aar" ] && out=$T/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  rm -f "$out/module-info.class" "$out/META-INF/MANIFEST.MF"
  [ "$out" = "$T/classes" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  [ -d "$d/res" ] || continue
  # folders for API 30 and up don't link against the API 29 framework
  find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype egrep -regex '.*-v([3-9][0-9]|[1-9][0-9]{2})(-.*)?' -exec rm -rf {} +
  find "$d/res" -name '*.xml' -path '*/values*' -exec perl -pi -e '
    s{<id name=("[^"]*")\s*/>}{<item type="id" name=$1/>}g;
    s{(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:)}{$1$2}g;
    s{(<attr\b[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"}{$1}g;
    s{<dimen name=("[^"]*")>([0-9.]+%)</dimen>}{<item name=$1 type="dimen" format="fraction">$2</item>}g' {} +
  find "$d/res" -name '*.xml' -path '*/layout*' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
  res+=(-S "$d/res")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_"

r=$T/generated-sources/r/${APP//.//}/R.java
sed -i 's/public static final class/public static class/' "$r"
kinds=$(sed -n 's/^ *public static class \([a-z]*\) .*/\1/p' "$r")
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$p" = "$APP" ] && continue
  mkdir -p "$T/generated-sources/r/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for k in $kinds; do echo "  public static final class $k extends $APP.R.$k {}"; done
    echo "}"; } > "$T/generated-sources/r/${p//.//}/R.java"
done

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$base/src/main/AndroidManifest.xml" "$T/resources.ap_" "$APP" > "$T/test-classes/com/android/tools/test_config.properties"

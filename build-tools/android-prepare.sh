#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs onto the class path, links the
# resources with Debian's aapt into R classes, builds the native bspatch for this JVM and writes
# Robolectric's test_config.properties. Usage: android-prepare.sh <build dir> <framework-res.apk>
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$1; fw=$2
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/aar-x" "$out/native" "$out/test-classes/com/android/tools"
res_args=(-S "$root/src/main/res"); pkgs=com.xq.fasterdialog
for aar in "$out"/aar/*.aar; do
  d="$out/aar-x/$(basename "$aar" .aar)"
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
    res_args+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
if [ -d "$root/src/main/www" ]; then  # the bundled front end: res/raw/www.zip with top folder www/
  rm -rf "$out/gen-res"; mkdir -p "$out/gen-res/raw"
  (cd "$root/src/main" && zip -q -r -X "$out/gen-res/raw/www.zip" www)
  res_args+=(-S "$out/gen-res")
fi
echo "$pkgs" > "$out/r-packages.txt"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$fw" -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$pkgs"
jhome=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for c in "$root"/src/main/cpp/*.c; do
  [ -f "$c" ] && gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" "$c" -lbz2 \
    -o "$out/native/lib$(basename "$c" .c).so"
done
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.tellazo.cn
PROPS

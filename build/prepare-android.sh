#!/usr/bin/env bash
# Build step run by the pom (generate-sources): takes each copied aar's classes onto the class
# path (target/classes), hands their res/ to aapt, which makes R and the resources apk that
# Robolectric reads, and compiles the native engine libonlinepromo with gcc.
# Arguments: the build directory (target) and the JDK home.
set -euo pipefail
target=$1
jdk=$2
base=$(cd "$(dirname "$0")/.." && pwd)

classes=$target/classes
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$classes" "$work" "$target/generated-sources/r" "$target/native"

res_args=()
packages="uk.co.zalnovik.aifbase:uk.co.zalnovik.aifbase_core:uk.co.zalnovik.onlinepromo"
for aar in "$target"/aars/*.aar; do
  dir=$work/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ]; then
    # this aapt reads an id resource only in its <item type="id"> form
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res_args+=(-S "$dir/res")
  fi
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  packages="$packages:$package"
done

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" \
  --extra-packages "$packages" \
  -F "$target/resources.ap_"

gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$target/native/libonlinepromo.so" "$base"/src/main/jni/*.c

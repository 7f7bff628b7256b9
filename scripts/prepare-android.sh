#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AndroidX AARs that copy-dependencies put in
# target/aars (their classes into target/classes), runs aapt to make the R classes and the
# resource table, and builds the native stand-ins of stubs/native into target/native.
# $1: the JDK home, for the JNI headers.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
java_home=$1
[ -d "$java_home/include" ] || java_home=$(dirname "$java_home")

rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/native"

res_args=()
packages=(com.velvavan.hourface com.velvavan.mpshare)
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

for lib in mpLib hourface; do
    gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$target/native/lib$lib.so" "stubs/native/$lib.c"
done

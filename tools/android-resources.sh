#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, res/ for aapt) and runs aapt to make R and the
# resource apk that Robolectric reads. Called by Maven in generate-sources with the build directory.
set -euo pipefail
build=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$build/aar" "$build/classes" "$build/test-classes/com/android/tools" "$build/generated-sources/r"

unpack() { # $1 = aar file, $2 = classes dir; prints the unpacked dir
    local name dir
    name=$(basename "$1" .aar)
    dir="$build/aar/$name"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$1" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -x 'META-INF/*' -d "$2"
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/*' -d "$2"; done
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#\(<attr name="android:[^"]*"\)[[:space:]]*format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
            find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
        fi
        touch "$dir/.done"
    fi
    echo "$dir"
}

main_aars=$(tr ':' '\n' < "$build/aars-main.txt" | grep -v '^$' || true)
test_aars=$(tr ':' '\n' < "$build/aars-test.txt" | grep -v '^$' || true)
res_args=()
packages=()
for aar in $main_aars; do
    dir=$(unpack "$aar" "$build/classes")
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in $test_aars; do
    grep -qxF "$aar" <<<"$main_aars" || unpack "$aar" "$build/test-classes" > /dev/null
done

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$root/src/main/res" "${res_args[@]}" "${assets[@]}" \
    -J "$build/generated-sources/r" -F "$build/resources.ap_" \
    --custom-package de.heise.ct.magazin --extra-packages "$extra"

cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=de.heise.ct.magazin
PROPS

#!/usr/bin/env bash
# Builds the Android side that Maven cannot: takes classes.jar, res/ and the manifest out of every
# AAR that maven-dependency-plugin copied into <build folder>/aars, compiles the resources with Debian's
# aapt into the R classes and <build folder>/resources.ap_ (the phone program's manifest), packages them again
# with the watch program's manifest into <build folder>/wear-resources.ap_, and writes Robolectric's
# test_config.properties for each: the phone's in com/android/tools, the watch's in wear (read by WatchRunner).
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$top/target}
aars="$target/aars"
gen="$target/generated-sources/r"
libres="$target/aar-res"
mkdir -p "$target/classes" "$gen"
rm -rf "$libres" && mkdir -p "$libres"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/*')
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        cp -r "$dir/res" "$libres/$name"
        # aapt 1 rejects <id name="x"/> in values files
        find "$libres/$name" -path '*values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$libres/$name")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        if [ -n "$pkg" ] && [ "$pkg" != "androidx.cardview" ]; then
            packages+=("$pkg")
        fi
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
package() {
    aapt package -f --auto-add-overlay \
        -M "$1" \
        -S "$top/src/main/res" "${res_args[@]}" \
        -A "$top/src/main/assets" \
        -I /usr/share/android-framework-res/framework-res.apk \
        --extra-packages "$extra" "${@:2}"
}
package "$top/src/main/AndroidManifest.xml" -m -J "$gen" -F "$target/resources.ap_"
package "$top/src/wear/AndroidManifest.xml" -F "$target/wear-resources.ap_"

# $1: the properties file, $2: the manifest, $3: the packaged resources
properties() {
    mkdir -p "$(dirname "$1")" && cat > "$1" <<PROPS
android_merged_manifest=$2
android_resource_apk=$3
android_custom_package=com.elnelor.mobile.ccpanel
PROPS
}
properties "$target/test-classes/com/android/tools/test_config.properties" "$top/src/main/AndroidManifest.xml" "$target/resources.ap_"
properties "$target/test-classes/wear/test_config.properties" "$top/src/wear/AndroidManifest.xml" "$target/wear-resources.ap_"

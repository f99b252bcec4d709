#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class paths, packages the app's
# and the libraries' resources with aapt, compiles each library's R class with aapt's ids and
# writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target="$PWD/target"
framework=/usr/share/android-framework-res/framework-res.apk
work="$target/aar-unpacked"
rm -rf "$work" "$target/generated-r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-r"

# Unzips an AAR's classes.jar and libs/*.jar into the given class folder.
unpack() {
    local aar=$1 into=$2 dir="$work/$(basename "$1" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$into"
    done
    return 0
}

resource_dirs=()
packages=()
for aar in "$target"/aars/main/*.aar; do
    unpack "$aar" "$target/classes"
    dir="$work/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 knows <item type="id"/> but not <id/>, and not API 31's android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e '/<attr name="android:lStar"/d' {} +
        resource_dirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resource_dirs[@]}" \
    -I "$framework" -F "$target/resources.apk" -J "$target/generated-r" --extra-packages "$extra"
# The checked-in R.java is the app's only R class.
rm -f "$target/generated-r/ar/velvolio/relojcompanion/R.java"
find "$target/generated-r" -name R.java > "$target/generated-r/sources.txt"
javac -nowarn -d "$target/classes" "@$target/generated-r/sources.txt"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=ar.velvolio.relojcompanion
EOF

#!/usr/bin/env bash
# The resource step of the Maven build (generate-sources): unpacks the AARs that maven-dependency-plugin
# copied into target/aar, puts their classes on the class paths, links the app's resources with every
# AAR's through aapt into R classes and target/resources.ap_, and tells Robolectric where those are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar/unpacked" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/unpacked/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # Test-only AARs (androidx.test) go with the test classes.
    classes=$target/test-classes
    [ -e "$target/aar/main/$name.aar" ] && classes=$target/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ -e "$dir/R.txt" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    # The support library's resources clash with androidx's: its R classes come from androidx's.
    case "$name" in appcompat-v7-*|recyclerview-v7-*|support-*|animated-vector-drawable-*) continue ;; esac
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know <id name="x"/>.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
    -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=city.trapps.cc.invaders.android
PROPS

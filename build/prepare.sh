#!/usr/bin/env bash
# generate-sources step of pom.xml: unpacks the AARs, links the resources with Debian's aapt
# (final ids in R), writes an R class for each AAR's package, copies the sources that are in the
# build (src/main/java less not-yet-built.txt) and tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r

unpack() { # aar, classes folder
    local name dir
    name=$(basename "$1" .aar); dir=$T/aar/$name
    if [ ! -d "$dir" ] || [ "$1" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}
for aar in $T/aars/main/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aars/test/*.aar; do [ -f "$aar" ] && unpack "$aar" $T/test-classes; done

res_args=()
for aar in $T/aars/main/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)/res
    [ -d "$d" ] && res_args+=(-S "$d")
done
mkdir -p src/main/res
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I $FRAMEWORK \
    -J $T/generated-sources/r -F $T/resources.ap_ --output-text-symbols $T

python3 build/library_r.py $T

# Sources in the build: kapt reads them without the committed Room DAO implementations, which
# join the compile afterwards (pom.xml), so that Room's own copies of them don't clash.
rm -rf $T/app-src; mkdir -p $T/app-src/kapt $T/app-src/impl
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \)) | sed 's|^\./||' | sort > $T/all-sources.txt
if [ -f not-yet-built.txt ]; then
    grep -v '^#' not-yet-built.txt | sed '/^$/d' | sort > $T/not-yet.txt
else
    : > $T/not-yet.txt
fi
comm -23 $T/all-sources.txt $T/not-yet.txt | while read -r f; do
    case "$f" in
        */*Dao_Impl.java) dest=$T/app-src/impl ;;
        *) dest=$T/app-src/kapt ;;
    esac
    mkdir -p "$dest/$(dirname "$f")"; cp "src/main/java/$f" "$dest/$f"
done

# The stand-ins of outside libraries and services that the app's own code calls are main sources
# (README, "Stand-ins").
for stub in billing blurview; do
    cp -r stubs/$stub/. $T/app-src/kapt/
done

# Robolectric's binary resource mode finds the app through this file.
mkdir -p $T/test-classes/com/android/tools
root=$(pwd)
{
    echo "android_resource_apk=$root/$T/resources.ap_"
    echo "android_merged_manifest=$root/src/main/AndroidManifest.xml"
    [ -d src/main/assets ] && echo "android_merged_assets=$root/src/main/assets"
    echo "android_custom_package=tv.vhx"
} > $T/test-classes/com/android/tools/test_config.properties

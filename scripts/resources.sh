#!/bin/bash
# Build step (run by Maven at generate-sources): puts the AARs' classes on the class path,
# compiles the app's and the AARs' resources with Debian's aapt into R sources and a resource
# apk for Robolectric, with assets/tessdata taken from Debian's tesseract data.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-unpacked $T/generated-sources/r $T/assets
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/assets/tessdata

res_args=()
packages=()
for aar in $T/aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir=$T/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    out=$T/classes
    [ "$scope" = test ] && out=$T/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d "$out"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt v1 does not know two newer forms in values files.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]+)"\s*/>#<attr name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

for data in chi_sim chi_sim_vert; do
    cp /usr/share/tesseract-ocr/5/tessdata/$data.traineddata $T/assets/tessdata/
done

extra=$(IFS=:; echo "com.demo.show${packages[*]:+:${packages[*]}}")
aapt package -f -m --auto-add-overlay \
    --custom-package com.privalix.inputmethod --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A $T/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_

#!/usr/bin/env bash
# Build step, run by Maven in generate-sources: unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path, and runs Debian's aapt once for R.java and the resource apk.
# Usage: build/aar.sh <jetifier class path>
set -euo pipefail
jetifier_cp="$1"
framework=/usr/share/android-framework-res/framework-res.apk
work=target/aar/unpacked
rm -rf "$work" && mkdir -p "$work" target/generated-sources/r
res_dirs=(-S src/main/res)
packages=com.bravovo.bmsbtlib
for scope in main test; do
    for aar in target/aar/$scope/*.aar; do
        name=$(basename "$aar" .aar)
        # test-scope copies include the main ones; those are unpacked once
        if [ "$scope" = test ] && [ -e "target/aar/main/$name.aar" ]; then continue; fi
        case "$name" in
            refresh-*)  # SmartRefreshLayout 2.x is built against android.support
                java -cp "$jetifier_cp" build/Jetify.java "$aar" "$work/$name-androidx.aar"
                aar="$work/$name-androidx.aar" ;;
        esac
        dir="$work/$name"
        unzip -q -o "$aar" -d "$dir"
        classes=target/classes
        [ "$scope" = test ] && classes=target/test-classes
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
        if [ -d "$dir/res" ]; then
            # aapt v1 does not know the short <id name="x"/> tag
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"[ ]*\/>/<item type="id" name="\1"\/>/g' {} +
            res_dirs+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ] || [ -d "$dir/res" ]; then
            packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
        fi
    done
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_dirs[@]}" -I "$framework" \
    --extra-packages "$packages" \
    -J target/generated-sources/r -F target/resources.ap_

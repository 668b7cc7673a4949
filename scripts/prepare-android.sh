#!/usr/bin/env bash
# Stands in for the Android Gradle plugin's resource step: unpacks the AARs that Maven resolved
# (target/aars.txt, class-path order) into target/classes, and runs Debian's aapt over the app's
# resources and the AARs' resources to make R for the app and each library.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar" "$T/generated-sources/r"

IFS=":" read -r -a aars < "$T/aars.txt" || true
res_dirs=()
packages=()
for aar in "${aars[@]}"; do
    [ -n "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 rejects three forms that newer AARs use; rewrite them.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -pi \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;' \
                -e 's#<attr\s+format="[^"]*"\s+(name="android:[^"]*")#<attr $1#g;' \
                -e 's#(<attr\s+name="android:[^"]*")\s+format="[^"]*"#$1#g' {} +
            find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        fi
        touch "$dir/.done"
    fi
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(IFS=':'; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_dirs[@]}" \
    -I "$FRAMEWORK" \
    --extra-packages "$extra" \
    "${assets[@]}" \
    -J "$T/generated-sources/r" \
    -F "$T/resources.ap_"


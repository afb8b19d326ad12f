#!/usr/bin/env bash
# Unpacks the support library AARs (classes onto the class path, res/ for aapt) and runs Debian's aapt
# to write R for the app and for each library package, as Android's build would.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/aar-unpacked $t/classes $t/test-classes $t/generated-sources/r $t/test-classes/com/android/tools
res_args=()
packages=()
for aar in $t/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-unpacked/$name
    [ -f "$dir/.unpacked" ] || { unzip -q -o "$aar" -d "$dir" && touch "$dir/.unpacked"; }
    if [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.classes-copied" ]; then
        dest=$t/classes
        case "$name" in androidx.test*) dest=$t/test-classes ;; esac
        unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$dest" && touch "$dir/.classes-copied"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.mivorio.dev603083.app924877
PROPS

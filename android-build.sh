#!/usr/bin/env bash
# Android build steps Maven has no plugin for: puts each AAR's classes.jar on the class path,
# makes R.java and the resource apk with aapt, and points Robolectric at them.
set -e
cd "$(dirname "$0")"
target="$PWD/target"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-res"
res_dirs=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    unpacked="$target/aar-res/$name"
    rm -rf "$unpacked"
    mkdir -p "$unpacked"
    unzip -q -o "$aar" -d "$unpacked"
    # androidx.test AARs come with Robolectric: test class path only, and no resources.
    if [[ "$name" == androidx.* ]]; then
        unzip -q -o "$unpacked/classes.jar" -d "$target/test-classes"
        continue
    fi
    unzip -q -o "$unpacked/classes.jar" -d "$target/classes"
    if [ -d "$unpacked/res" ] && [ -n "$(ls -A "$unpacked/res")" ]; then
        res_dirs+=(-S "$unpacked/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml" | head -n 1)")
done
# The app's res come first; a RecyclerView inflated from a layout reads its library's R.
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.velvevia.lagu_ebiet_g_ade.lengkap_offline
PROPS

#!/usr/bin/env bash
# Run by Maven (generate-resources) from the project's root, after it copies the AARs it
# resolved to target/aar. Puts their classes in target/classes, links their resources and
# src/main/res with Debian's aapt2 against framework-res.apk, compiles the libraries' R
# classes, and tells Robolectric where the linked resources are. The app's own R is the
# committed R.java: src/main/res/values/public.xml keeps its ids.
set -euo pipefail
t=$PWD/target
rm -rf "$t/res" && mkdir -p "$t/res" "$t/classes"
overlays=() packages=()
for aar in "$t"/aar/*.aar; do
    d=$t/res/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        aapt2 compile --dir "$d/res" -o "$d.zip"
        overlays+=(-R "$d.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
aapt2 compile --dir src/main/res -o "$t/res/app.zip"
aapt2 link -o "$t/res/app.apk" -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay "${overlays[@]}" -R "$t/res/app.zip" \
    --java "$t/res/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -r "$t/res/r/ir"
javac -nowarn -d "$t/classes" $(find "$t/res/r" -name R.java)
mkdir -p "$t/test-classes/com/android/tools"
printf '%s\n' "android_resource_apk=$t/res/app.apk" "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" \
    android_custom_package=ir.zalbenia.ledcontroller > "$t/test-classes/com/android/tools/test_config.properties"

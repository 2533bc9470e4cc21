#!/bin/bash
# Puts the AARs that Maven copied into target/ on the class paths and runs Debian's aapt on the
# app's res/ and the AARs' res/, writing R (for the app and every library package) and
# target/resources.ap_. Maven runs it in generate-sources.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/tmp
RES_ARGS=(-S src/main/res)
PACKAGES=()
for kind in aars test-aars; do
    [ -d $T/$kind ] || continue
    for f in $(cd $T/$kind && find . -name '*.aar' | sort); do
        d=$T/aar/$(echo "${f#./}" | tr / _)
        unzip -q -o $T/$kind/$f -d "$d"
        out=$T/classes
        [ $kind = test-aars ] && out=$T/test-classes
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d $out
        done
        if [ $kind = aars ]; then
            [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
            PACKAGES+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
        fi
    done
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${RES_ARGS[@]}" "${ASSETS[@]}" \
    -J $T/generated-sources/r --extra-packages "$EXTRA" -F $T/resources.ap_

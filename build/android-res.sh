#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied (target/aars/{main,test}/*.aar) into what the Android
# build would have made: their classes in target/classes (test ones in target/test-classes), one resources
# apk compiled by Debian's aapt against Debian's framework-res.apk (the app's res/, ids pinned by
# res/values/public.xml, with every AAR's res/ as overlays), the libraries' R classes, and Robolectric's
# com/android/tools/test_config.properties.  Usage: android-res.sh BASEDIR TARGET
set -euo pipefail
BASEDIR=$1; TARGET=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
OUT=$TARGET/android; GEN=$TARGET/generated-sources/r; CFG=$TARGET/generated-test-resources/robolectric/com/android/tools
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "android-res: apt-get install aapt android-framework-res" >&2; exit 1; }
STAMP=$( (ls -l --time-style=+%s "$TARGET/aars/main" "$TARGET/aars/test"; find "$BASEDIR/src/main/res" "$BASEDIR/src/main/AndroidManifest.xml" "$BASEDIR/build" -type f -printf '%p %T@\n' | sort) | md5sum)
if [ -f "$OUT/.stamp" ] && [ "$(cat "$OUT/.stamp")" = "$STAMP" ] && [ -d "$TARGET/classes/androidx" ]; then echo "android-res: up to date"; exit 0; fi
rm -rf "$OUT" "$GEN" "$TARGET/aars/x"; mkdir -p "$OUT/res" "$OUT/assets" "$GEN" "$CFG" "$TARGET/classes" "$TARGET/test-classes"
SRES=(); PKGS=()
for scope in main test; do
  dest=$TARGET/classes; [ $scope = test ] && dest=$TARGET/test-classes
  for a in "$TARGET/aars/$scope"/*.aar; do
    d=$TARGET/aars/x/$(basename "$a" .aar); mkdir -p "$d"; (cd "$d" && unzip -qo "$a")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      # kotlinc needs META-INF/*.kotlin_module to find top-level functions: keep each under the AAR's name
      [ -f "$j" ] || continue; (cd "$dest" && unzip -qo "$j" -x 'META-INF/*' && unzip -qo "$j" 'META-INF/*.kotlin_module' -d "$d/km" 2>/dev/null || true)
    done
    if [ -d "$d/km/META-INF" ]; then mkdir -p "$dest/META-INF"; for m in "$d"/km/META-INF/*.kotlin_module; do cp "$m" "$dest/META-INF/$(basename "$d")__$(basename "$m")"; done; fi
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$OUT/assets/"
    if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
    [ -d "$d/res" ] && cp -r "$d/res" "$OUT/res/$(basename "$d")" && SRES+=(-S "$OUT/res/$(basename "$d")")
  done
done
# aapt v1 knows neither the <id name="x"/> shorthand nor framework attributes newer than API 29 (android:lStar):
# such a styleable entry becomes a private attr that nothing sets, so the library's R field stays.
VALUES=$(find "$OUT/res" -path '*/values*/*.xml')
sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' $VALUES
aapt dump resources "$FRAMEWORK" | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$OUT/framework-attrs.txt"
for x in $(comm -23 <(grep -ohE '(attr|item) name="android:[A-Za-z0-9_]+"' $VALUES | sed -E 's/.*android:([A-Za-z0-9_]+)"/\1/' | sort -u) "$OUT/framework-attrs.txt"); do
  sed -i -E "s#<attr name=\"android:$x\"\s*/>#<attr name=\"android_$x\" format=\"float|integer|color|reference|dimension|boolean|string|fraction\"/>#g; /<item name=\"android:$x\">.*<\/item>/d" $VALUES
done
cp "$BASEDIR/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors -M "$OUT/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$BASEDIR/src/main/res" "${SRES[@]}" -A "$OUT/assets" -J "$GEN" \
  --extra-packages "fi.teltano.yhteinen:$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)" -F "$OUT/resources.ap_"
# the app's own R classes are the committed ones (src/main/java): aapt's are set aside
mkdir -p "$OUT/app-R"; mv "$GEN/fi/teltano/R.java" "$OUT/app-R/R.java"; mv "$GEN/fi/teltano/yhteinen/R.java" "$OUT/app-R/yhteinen-R.java"
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=fi.teltano\n' \
  "$OUT/AndroidManifest.xml" "$OUT/assets" "$OUT/resources.ap_" > "$CFG/test_config.properties"
echo "$STAMP" > "$OUT/.stamp"
echo "android-res: ${#PKGS[@]} R packages, $(( ${#SRES[@]} / 2 )) AAR res dirs"

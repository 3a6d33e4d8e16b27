#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# (classes into target/classes or target/test-classes, resources into target/aar), makes their
# resources readable by Debian's aapt v1, then compiles all resources into target/app.ap_ and
# writes the libraries' R classes to target/generated-sources/r. The app's own R.java stays as
# written: res/values/public.xml gives its ids, and aapt's copy of it is removed.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes"

unpack_jar() { unzip -qq -o "$1" -d "$2" || [ $? -eq 11 ]; }

packages=()
resdirs=()
for aar in "$t"/aar-test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  out="$t/test-classes"
  [ -e "$t/aar-main/$name.aar" ] && out="$t/classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unpack_jar "$jar" "$out"
  done
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    resdirs+=(-S "$dir/res")
  fi
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither <id name=".."/> nor framework attributes newer than API 29 (lStar).
    find "$dir/res" -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' \
      -e 's/ android:lStar="[^"]*"//g' {} +
  fi
done

rm -f "$t/classes/META-INF/MANIFEST.MF" "$t/test-classes/META-INF/MANIFEST.MF"

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/app.ap_" -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -f "$t/generated-sources/r/com/obvoria/kpbtusbprintserver/R.java"

#!/usr/bin/env bash
# Build step (antrun, generate-resources): puts the AARs' classes on the class path, makes R and
# resources.ap_ with Debian's aapt, tells Robolectric where they are, and compiles the dicta_lib
# stand-in. Arguments: the build directory and the JDK's home.
set -euo pipefail
T=$1 JDK=$2
rm -rf "$T/aarx" "$T/gen"
mkdir -p "$T/aarx" "$T/gen" "$T/classes" "$T/native" "$T/web" "$T/test-classes/com/android/tools"
res=() pkgs=()
for a in "$T"/aar/*.aar; do
  d=$T/aarx/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [[ -f $j ]] && unzip -qqo "$j" -x 'META-INF/*' -d "$T/classes"
  done
  if [[ -s $d/R.txt && -d $d/res ]]; then
    # aapt1 knows neither <id name="x"/> nor android:lStar (API 29 resources).
    find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# API 29 resources lack the "microphone" service type: aapt gets the manifest without it.
sed 's/ android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$T/gen" \
  -M "$T/AndroidManifest.xml" -S src/main/res -A src/main/assets "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=es.peltetia.dicta
PROPS
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" \
  -o "$T/native/libdicta_lib.so" stubs/dicta_lib/dicta_lib.c
cp -r stubs/web/. "$T/web/"
: > "$T/registro.txt"  # the core's record of this build's runs

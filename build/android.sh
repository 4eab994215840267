#!/usr/bin/env bash
# Android part of the Maven build (generate-resources phase):
#  1. unpacks the fetched AARs' classes into target/classes (tests' AARs into target/test-classes);
#  2. links src/main/res with the libraries' res through Debian's aapt 1, keeping R.java's ids
#     (translations must keep the English format arguments);
#  3. compiles the libraries' R classes and points Robolectric at the linked resources.
# Skips each step when its inputs are unchanged.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar-x

# 1. classes
for aar in $T/aar/*.aar $T/aar-test/*.aar; do
  n=$(basename "$aar" .aar); x=$T/aar-x/$n
  case "$aar" in */aar-test/*) out=$T/test-classes;; *) out=$T/classes;; esac
  [ -f "$x/.done" ] && [ -f "$out/.$n" ] && continue
  rm -rf "$x"; mkdir -p "$x"; unzip -qo "$aar" -d "$x"
  for j in "$x/classes.jar" "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF'; done
  touch "$x/.done" "$out/.$n"
done

# 2. resources
[ -d src/main/res ] && [ "${2:-true}" = true ] || exit 0
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "android.sh: needs Debian's aapt and android-framework-res" >&2; exit 1; }
stamp=$(cat build/android.sh build/res.py src/main/AndroidManifest.xml src/main/java/com/welmelix/app/R.java \
  $(find src/main/res -type f | sort) <(find src/main/res -type f | sort) | sha1sum | cut -c1-40)
if [ "$(cat $T/res.stamp 2>/dev/null)" != "$stamp" ] || [ ! -f $T/app.ap_ ]; then
  rm -rf $T/res-lib $T/res-gen $T/res-pin $T/aapt
  mkdir -p $T/res-lib $T/res-gen $T/res-pin $T/aapt $T/res-sup
  libs=(); pkgs=()
  for x in $T/aar-x/*/; do
    n=$(basename "$x")
    [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ] || continue
    [[ $n == monitor-* || $n == work-testing-* ]] && continue
    cp -r "$x/res" $T/res-lib/$n
    libs+=(-S $T/res-lib/$n)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  done
  python3 build/res.py fix $T/res-lib
  python3 build/res.py args src/main/res   # a translation's format arguments must match: a mismatch crashes at run time
  python3 build/res.py pin src/main/java/com/welmelix/app/R.java src/main/res $T/res-pin
  # android:attr/lStar, dataExtractionRules and localeConfig, which the API-29 framework-res.apk lacks
  cat > $T/res-sup/AndroidManifest.xml <<'X'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
X
  mkdir -p $T/res-sup/res/values
  cat > $T/res-sup/res/values/attrs.xml <<'X'
<resources>
  <attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
  <attr name="dataExtractionRules" format="reference"/><public type="attr" name="dataExtractionRules" id="0x0101063e"/>
  <attr name="localeConfig" format="reference"/><public type="attr" name="localeConfig" id="0x0101065b"/>
</resources>
X
  aapt package -f -x -M $T/res-sup/AndroidManifest.xml -S $T/res-sup/res -I $FW -F $T/res-sup/sup.apk
  aapt package -f -m --auto-add-overlay --no-version-vectors --max-res-version 30 \
    -M src/main/AndroidManifest.xml -I $FW -I $T/res-sup/sup.apk \
    -S src/main/res -S $T/res-pin "${libs[@]}" \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -J $T/res-gen -F $T/app.ap_ --output-text-symbols $T/aapt
  python3 build/res.py check src/main/java/com/welmelix/app/R.java $T/aapt/R.txt
  rm -f $T/res-gen/com/welmelix/app/R.java
  javac -nowarn -d $T/classes $(find $T/res-gen -name R.java)
  echo "$stamp" > $T/res.stamp
fi
cat > $T/test-classes/com/android/tools/test_config.properties <<X
android_resource_apk=$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.welmelix.app
X

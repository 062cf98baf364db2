#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the unpacked AARs' classes on the class path,
# makes R with Debian's aapt from src/main/res plus the AARs' res, and writes Robolectric's
# test_config.properties (manifest, resource apk, assets).
set -euo pipefail
T=target; AAR=$T/aar; GEN=$T/generated-sources/r
mkdir -p $T/classes $T/test-classes $GEN
res=(); pkgs=()
for a in "$AAR"/*.aar; do
  d=${a%.aar}
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$a" -d "$d"; }
  if [ -f "$d/classes.jar" ]; then
    # androidx.test's monitor only serves the tests
    case "$(basename "$d")" in monitor*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    (cd "$out" && unzip -qo "../../$d/classes.jar" -x 'META-INF/*')
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 refuses <id name="x"/> in values files
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g'
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $GEN -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk "${assets[@]}" -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=kr.co.talravo.buddypet
PROPS

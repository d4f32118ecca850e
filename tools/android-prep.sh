#!/usr/bin/env bash
# Build preparation (run by Maven in generate-sources):
#  1. unpacks every AAR (classes into target/classes, resources for aapt), mending aapt2-only syntax;
#  2. links the sources to build (src/main/java + stubs/, less build/not-yet-built.txt) into one tree;
#  3. runs Debian's aapt to make R for the app, its in-house libraries and every AAR package;
#  4. writes Robolectric's test_config.properties.
set -euo pipefail
base=$1; target=$2; framework=$3; extra_r=${4:-}
aars=$target/aars; classes=$target/classes
mkdir -p "$aars" "$classes" "$target/generated-sources/r" "$target/android" "$target/test-classes/com/android/tools"

# 1. AARs
res_args=(); pkgs=()
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar); dir=$aars/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    # A resource-only AAR ships an empty classes.jar, for which unzip warns with status 1.
    [ -f "$dir/classes.jar" ] && { unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' || [ $? -eq 1 ]; }
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'module-info.class'; done
    if [ -d "$dir/res" ]; then
      # aapt v1 does not know aapt2-only syntax: rewrite it on the unpacked copy
      find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<dimen name="([^"]+)">([0-9.]+)%</dimen>#<item type="dimen" format="fraction" name="\1">\2%</item>#g' \
        -e 's#(<attr) format="[^"]*" (name="android:[^"]+"\s*/>)#\1 \2#g'
      find "$dir/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -E 's#"@id/#"@+id/#g'
      macros=$(grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$dir/res" || true)
      if [ -n "$macros" ]; then
        while IFS= read -r m; do
          n=$(sed -E 's#<macro name="([^"]+)">.*#\1#' <<<"$m"); v=$(sed -E 's#<macro name="[^"]+">([^<]*)</macro>#\1#' <<<"$m")
          grep -rlF "@macro/$n" "$dir/res" | xargs -r sed -i "s#@macro/$n\\b#$v#g" || true
        done <<<"$macros"
        find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E 's#<macro name="[^"]+">[^<]*</macro>##g'
      fi
    fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  p=$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done

# 2. sources to build: every file of src/main/java and stubs/ less the not-yet-built list (or $NOT_YET_BUILT)
built=$target/generated-sources/built
rm -rf "$built"; mkdir -p "$built"
skip=$(mktemp); grep -vE '^\s*(#|$)' "${NOT_YET_BUILT:-$base/build/not-yet-built.txt}" 2>/dev/null | sed 's#^\s*##;s#\s*$##' | sort -u > "$skip" || true
for root in src/main/java stubs; do
  [ -d "$base/$root" ] || continue
  (cd "$base" && find "$root" -type f \( -name '*.kt' -o -name '*.java' \)) | sort | comm -23 - "$skip" | while read -r f; do
    rel=${f#*/}; [ "$root" = src/main/java ] && rel=${f#src/main/java/}
    mkdir -p "$built/$(dirname "$rel")"; ln -sf "$base/$f" "$built/$rel"
  done
done
rm -f "$skip"

# 3. R for the app package, the in-house libraries and every AAR package
extra=$(printf '%s\n' "${pkgs[@]}" ${extra_r//:/ } | sort -u | paste -sd: -)
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/android/resources.ap_" \
  --extra-packages "$extra" >"$target/android/aapt.log" 2>&1 || { cat "$target/android/aapt.log"; exit 1; }

# 4. Robolectric binary resources
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/android/resources.ap_
android_custom_package=jp.telrolix.vplayer.free
PROPS

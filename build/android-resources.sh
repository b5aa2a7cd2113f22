#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and builds the resource APK and R classes with Debian's aapt,
# and the AIDL interfaces with Debian's aidl. Called by Maven (generate-sources) with the target folder.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/aapt" "$target/generated-sources/aidl"

res_args=()
packages=()
for kind in main test; do
  out=$target/classes; [ "$kind" = test ] && out=$target/test-classes
  for aar in "$aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$aars/$kind/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true
    if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # Debian's aapt (Android 10) reads <item type="id"> but not <id name="x"/>.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

# android:lStar (API 31) is missing from API 29's framework-res: a tiny extra framework package declares it.
shim=$aars/lstar
mkdir -p "$shim/res/values"
cat > "$shim/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$shim/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$shim/AndroidManifest.xml" -S "$shim/res" -F "$shim/lstar.apk"

# The code's own R packages; those with a committed R.java keep theirs.
packages+=(com.welvodor.unifiedpush)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$shim/lstar.apk" \
  -J "$target/generated-sources/aapt" --extra-packages "$extra" -F "$target/resources.ap_"

aidl_files=$(find "$root/src/main/aidl" -name '*.aidl' 2>/dev/null | sort || true)
if [ -n "$aidl_files" ]; then
  for f in $aidl_files; do
    aidl --lang=java -I "$root/src/main/aidl" -o "$target/generated-sources/aidl" "$f"
  done
fi

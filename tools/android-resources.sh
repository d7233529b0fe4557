#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: unpacks the AAR dependencies onto the class path,
# compiles the resources with aapt (R for the app and every library, plus target/resources.ap_)
# and builds the empty native stand-in libraries from stubs/native.
set -euo pipefail
out="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes" "$out/aars" "$out/generated-sources/r" "$out/native"

# Remove what the last run extracted, so a version change leaves no stale classes.
for list in "$out"/extracted-*.list; do
  [ -f "$list" ] && (cd "$(head -1 "$list")" && tail -n +2 "$list" | xargs -r rm -f)
  rm -f "$list"
done

extract() { # aar, destination classes dir, list file
  local aar="$1" dest="$2" list="$3" dir="$out/aars/$(basename "$1" .aar)"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$list" ] || echo "$dest" > "$list"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qq -o "$jar" -x 'META-INF/*' -d "$dest"
    unzip -Z1 "$jar" | grep -v '^META-INF/' | grep -v '/$' >> "$list"
  done
}

IFS=: read -r -a main_aars < "$out/aars-main.txt" || true
IFS=: read -r -a all_aars < "$out/aars-all.txt" || true
res_args=(); packages=()
for aar in "${main_aars[@]}"; do
  extract "$aar" "$out/classes" "$out/extracted-main.list"
  dir="$out/aars/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
for aar in "${all_aars[@]}"; do
  case " ${main_aars[*]} " in *" $aar "*) continue;; esac
  extract "$aar" "$out/test-classes" "$out/extracted-test.list"
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" -I "$framework" --auto-add-overlay --extra-packages "$extra" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"

for lib in opencv_java3 mediapipe_jni; do
  gcc -shared -fPIC -o "$out/native/lib$lib.so" "$base/stubs/native/empty.c"
done

#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied into
# target/aars (and target/test-aars), puts their classes into target/classes (test-classes),
# compiles the app's res/ with theirs through Debian's aapt, writes R for the app and for each
# library package, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$T/aar" "$T/generated-sources/aapt" "$T/assets"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt" "$T/assets"

unpack() { # $1 = aar file, $2 = folder for its classes
  local name dir
  name=$(basename "$1" .aar); dir="$T/aar/$name"
  mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$T/assets/"
  return 0
}
for aar in "$T"/aars/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/test-aars/*.aar; do [ -f "$aar" ] && unpack "$aar" "$T/test-classes"; done

res_args=(-S src/main/res)
for dir in "$T"/aar/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${res_args[@]}" -A "$T/assets" \
  -J "$T/generated-sources/aapt" --output-text-symbols "$T" -F "$T/resources.ap_"

# One R per library package, with the final ids from the app's R.txt.
declare -A seen=()
for dir in "$T"/aar/*/; do
  [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && [ "$pkg" != org.solredor.breathewell ] || continue
  seen[$pkg]="${seen[$pkg]:-} $dir/R.txt"
done
for pkg in "${!seen[@]}"; do
  out="$T/generated-sources/aapt/${pkg//.//}/R.java"
  mkdir -p "$(dirname "$out")"
  # shellcheck disable=SC2086
  awk -v pkg="$pkg" '
    FNR == NR { key = $2 " " $3; $1 = $2 = $3 = ""; app[key] = substr($0, 4); next }
    { key = $2 " " $3; if (!(key in app) || (key in done)) next; done[key] = 1
      types[$2] = 1; line[$2] = line[$2] "    public static " ($1 == "int[]" ? "final int[] " : "final int ") $3 " = " app[key] ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (t in types) printf "  public static final class %s {\n%s  }\n", t, line[t]
          print "}" }' "$T/R.txt" ${seen[$pkg]} > "$out"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=org.solredor.breathewell
PROPS

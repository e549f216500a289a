#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# has copied every AAR to target/aar/NAME.aar (app) or target/aar-test/NAME.aar (tests only).
#  1. unpacks each AAR into target/aar/NAME/ and extracts its classes.jar (and libs/*.jar) into
#     target/classes (test-only AARs: target/test-classes); these folders are on the Kotlin,
#     javac and Surefire class paths without further configuration;
#  2. links the app's res/ and the res/ of every app AAR into one resource table, target/app.ap_
#     (read by Robolectric through test_config.properties), and generates R.java for the app
#     package and for every AAR package that has an R.txt, all with the same (final) ids.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
WORK=$T/aapt2
GEN=$T/generated-sources/r

unzip_to() { # archive destdir
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$OLDPWD/$1"); fi
}
for pair in "aar:classes" "aar-test:test-classes"; do
  src=$T/${pair%%:*}; dst=$T/${pair##*:}
  for a in "$src"/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}
    rm -rf "$d"
    unzip_to "$a" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip_to "$j" "$dst"
    done
  done
done

rm -rf "$WORK" "$GEN"
mkdir -p "$WORK" "$GEN"
overlays=()
pkgs=()
rtxt=()
for d in "$T"/aar/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$WORK/$n.zip"
    overlays+=(-R "$WORK/$n.zip")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    rtxt+=("$d/R.txt")
  fi
done

aapt2 compile --dir src/main/res -o "$WORK/app.zip"

# The resources that the app's own res/ defines, as R.txt lines ("int TYPE NAME"): the SDK's other
# R packages (alipaycn, stripe, wechat) get these alone, with the final ids.
{
  for f in src/main/res/*/*; do
    d=$(basename "$(dirname "$f")"); n=$(basename "$f")
    [ "${d%%-*}" = values ] || echo "int ${d%%-*} ${n%%.*}"
  done
  grep -ohE '<(string|color|dimen|style) name="[^"]+"|<item name="[^"]+" type="[a-z]+"' src/main/res/values*/*.xml \
    | sed -E 's/^<item name="([^"]+)" type="([a-z]+)"/int \2 \1/; s/^<([a-z]+) name="([^"]+)"/int \1 \2/; s/\./_/g'
  grep -rohE '@\+id/[A-Za-z0-9_]+' src/main/res | sed 's#@+id/#int id #'
} | sort -u > "$WORK/app-symbols.txt"
manifest_pkg=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
for p in alipaycn stripe wechat; do pkgs+=("com.taptap.payment.$p"); rtxt+=("$WORK/app-symbols.txt"); done

# protocol/R.java is committed: each resource named there keeps that file's id.
awk -v pkg="$manifest_pkg" '/static final class/ { t = $5 }
  /static final int/ { sub(/;/, "", $7); print pkg ":" t "/" $5 " = " $7 }' \
  src/main/java/com/taptap/payment/protocol/R.java > "$WORK/stable-ids.txt"

# R.java of the app package only (all ids) + a text symbol table with the final ids.
aapt2 link -o "$T/app.ap_" \
  -I "$FW" \
  --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay \
  --stable-ids "$WORK/stable-ids.txt" \
  "${overlays[@]}" \
  -R "$WORK/app.zip" \
  --java "$GEN" \
  --output-text-symbols "$WORK/R.txt"

# R.java of every AAR package: only the symbols its own R.txt names, with the final ids
# (what the Android Gradle plugin does too; --extra-packages would copy all ids into each).
for i in "${!pkgs[@]}"; do
  pkg=${pkgs[$i]}
  out=$GEN/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    FNR == NR {                                   # final symbol table of the app
      if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); val[$2 " " $3] = v }
      else val[$2 " " $3] = $4
      next
    }
    {                                             # symbols of the library
      key = $2 " " $3
      if (!(key in val) || (key in done)) next
      done[key] = 1
      if (!($2 in body)) order[++n] = $2
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[key] ";\n"
    }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
      print "}"
    }' "$WORK/R.txt" "${rtxt[$i]}" > "$out"
done
